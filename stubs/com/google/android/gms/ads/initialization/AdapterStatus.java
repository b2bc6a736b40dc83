package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' adapter status. */
public interface AdapterStatus {
    State getInitializationState();

    enum State { NOT_READY, READY }
}
