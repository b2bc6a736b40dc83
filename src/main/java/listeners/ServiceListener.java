package listeners;

/** A screen that XmppConnectionService keeps in its service listener slot. */
public interface ServiceListener {
}
