package com.google.android.gms.tflite.client;

/** Stand-in for the Play services TensorFlow Lite initialization options (type and builder only). */
public class TfLiteInitializationOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setEnableGpuDelegateSupport(boolean enable) {
            return this;
        }

        public TfLiteInitializationOptions build() {
            return new TfLiteInitializationOptions();
        }
    }
}
