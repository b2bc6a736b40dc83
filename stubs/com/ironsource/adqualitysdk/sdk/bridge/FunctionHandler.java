package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

/** Stand-in for ironSource Ad Quality's bridge function: called with the script's arguments. */
public interface FunctionHandler {
    Object call(List<Object> args, InvocationContext context);
}
