package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.Map;

/**
 * Stand-in for ironSource Ad Quality's base of its per-network bridges: the script they serve, and
 * the hooks each bridge fills in (version, named functions, classes by name, config value).
 */
public abstract class JsFunctionBase {
    protected final String jsContent;

    protected JsFunctionBase(String jsContent) {
        this.jsContent = jsContent;
    }

    abstract String getVersionName();

    abstract Map<String, FunctionHandler> getFunctionMap();

    abstract Class resolveClass(String className);

    abstract String getConfigValue();
}
