package com.ironsource.adqualitysdk.sdk.bridge;

/** Stand-in for ironSource Ad Quality's shared state of its table-based string decoder. */
final class CipherState {
    static final Object lock = new Object();
    static int cursor;
    static char first, second;
    static int row1, col1, row2, col2;
}
