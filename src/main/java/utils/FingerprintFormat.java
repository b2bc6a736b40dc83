package utils;

/** Shows key fingerprints to people. */
public class FingerprintFormat {

    /** The hex fingerprint in lower case, in groups of 8 characters separated by spaces. */
    public static String format(String fingerprint) {
        String hex = fingerprint.replaceAll("\\s", "").toLowerCase(java.util.Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 8) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(hex, i, Math.min(hex.length(), i + 8));
        }
        return out.toString();
    }
}
