package com.google.firebase.storage;

/** Stand-in for Firebase Storage's pause listener. */
public interface OnPausedListener<T> {
    void onPaused(T snapshot);
}
