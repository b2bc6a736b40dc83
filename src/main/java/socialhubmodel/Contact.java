package socialhubmodel;

import com.google.api.client.json.GenericJson;

/** An entry of the phone-book list that syncMobileNumbers sends. */
public class Contact extends GenericJson {
}
