package com.ironsource.adqualitysdk.sdk.bridge;

/** Stand-in for ironSource Ad Quality's config service: reads a static field of a class by name. */
public final class ConfigService {
    public String getService(Class<?> cls, String fieldName) throws ReflectiveOperationException {
        return (String) cls.getField(fieldName).get(null);
    }
}
