package com.quatator.intkit.core.security.provider;

import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

/**
 * Cache refresher that ages entries out after a fixed number of minutes and hands back the cached
 * object unchanged.
 */
public class FixedTimeCacheRefresher<V> extends TimeBasedCacheRefresher<V> {

    /**
     * @param ageInMinutes
     *            the age in minutes after which a cache entry is refreshed
     */
    public FixedTimeCacheRefresher(long ageInMinutes) {
        super(ageInMinutes);
    }

    @Override
    public V getApplicationObjectFromCacheEntry(ObjectCache.Entry<V> cacheEntry) {

        // A missing cache entry yields null rather than an exception, so callers must treat null
        // as a cache miss.
        if (null == cacheEntry) {
            return null;
        }
        return cacheEntry.getEntry();
    }
}
