package com.vungle.ads.internal.model;

/** Stand-in for the Vungle SDK's app config node (AppNode) under its obfuscated name. */
public class d_2 {
    private final String appId;

    public d_2(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
