package avatar;

/** The service's data store handed out by XmppConnectionService.getDataStore(); no member is called on it. */
public class DataStore {
}
