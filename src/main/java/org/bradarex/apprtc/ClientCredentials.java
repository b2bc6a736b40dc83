package org.bradarex.apprtc;

/** Backend addresses. */
public class ClientCredentials {
    /** Fallback root of the document-search server when the prefix list has no "vv" entry; may be null. */
    public static String defaultServerUrl;

    /**
     * Root URL of the socialHub backend: a placeholder, unless the system property "socialhub.root"
     * points it elsewhere.
     */
    static String defaultApiRoot() {
        return System.getProperty("socialhub.root", "https://api-server.example/_ah/api/");
    }
}
