package com.ironsource.adqualitysdk.sdk.bridge;

/** Stand-in for ironSource Ad Quality's call context (type only; the bridge ignores it). */
public interface InvocationContext {
}
