package com.google.firebase;

/** Stand-in for Firebase's FirebaseOptions: the keys an app is made with. */
public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;

    private FirebaseOptions(String apiKey, String applicationId, String databaseUrl) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        /**
         * build does no check here, unlike Firebase, whose build throws when the application ID is
         * not set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(apiKey, applicationId, databaseUrl);
        }
    }
}
