package org.webrtc;

/** Stand-in for WebRTC's session description (a value). */
public class SessionDescription {
    public enum Type {
        /**
         * Only OFFER and ANSWER here; WebRTC also has PRANSWER.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(java.util.Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(java.util.Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
