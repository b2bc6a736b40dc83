package model;

import com.google.api.client.json.GenericJson;

/** A backend response body, the result type of the contact-presence callback. */
public class Response extends GenericJson {
}
