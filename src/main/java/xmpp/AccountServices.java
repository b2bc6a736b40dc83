package xmpp;

/** What the account's server offers, as found by service discovery. */
public class AccountServices {
    private final Features features = new Features();

    public Features getFeatures() {
        return features;
    }

    public static class Features {
        private volatile boolean available;

        public boolean isAvailable() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }
    }
}
