/* Stand-in for the maker's com.serotonin.provider.Providers: a registry of service implementations by interface. */
package com.serotonin.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Providers {
    private static final Map<Class<?>, Object> PROVIDERS = new ConcurrentHashMap<>();

    public static <T> void add(Class<T> type, T provider) {
        PROVIDERS.put(type, provider);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type) {
        T provider = (T) PROVIDERS.get(type);
        if (provider == null)
            throw new IllegalStateException("No provider registered for " + type.getName());
        return provider;
    }
}
