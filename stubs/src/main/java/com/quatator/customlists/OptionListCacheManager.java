// Stand-in for the host platform's com.quatator.customlists.OptionListCacheManager: one OptionListCache per name.
package com.quatator.customlists;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the option list cache of a name (created on first use). */
public final class OptionListCacheManager {

    private static final OptionListCacheManager INSTANCE = new OptionListCacheManager();

    private final Map<String, OptionListCache> caches = new ConcurrentHashMap<>();

    private OptionListCacheManager() {
    }

    public static OptionListCacheManager getInstance() {
        return INSTANCE;
    }

    public OptionListCache getOptionListCache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> new OptionListCache());
    }
}
