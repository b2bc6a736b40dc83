package com.ironsource.adqualitysdk.sdk.bridge;

/** Stand-in for ironSource Ad Quality's shared state of its string decoder. */
final class XorState {
    static final Object lock = new Object();
    static int key;
    static int index;
}
