package com.ironsource.adqualitysdk.sdk.bridge;

/** Stand-in for ironSource Ad Quality's service registry: one per process. */
public final class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();
    private final ConfigService configService = new ConfigService();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public ConfigService getConfigService() {
        return configService;
    }
}
