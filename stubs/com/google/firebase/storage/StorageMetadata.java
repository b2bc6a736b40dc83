package com.google.firebase.storage;

/** Stand-in for Firebase Storage's object metadata. */
public class StorageMetadata {
    /**
     * This stub offers no getContentType or getCacheControl, which Firebase's class has.
     */
    String contentType;
    String cacheControl;
    long sizeBytes;

    public long getSizeBytes() {
        return sizeBytes;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            metadata.cacheControl = cacheControl;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
