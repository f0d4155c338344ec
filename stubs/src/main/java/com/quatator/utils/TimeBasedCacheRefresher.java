// Stand-in for the host platform's com.quatator.utils.TimeBasedCacheRefresher: ages ObjectCache entries out after some minutes.
package com.quatator.utils;

/** An entry is stale once it is older than the age; reading an entry renews it (sliding age). */
public class TimeBasedCacheRefresher<V> {

    private final long ageInMillis;

    public TimeBasedCacheRefresher(long ageInMinutes) {
        this.ageInMillis = ageInMinutes * 60_000L;
    }

    public boolean isStale(ObjectCache.Entry<V> cacheEntry) {
        return System.currentTimeMillis() - cacheEntry.getTimestamp() > ageInMillis;
    }

    /** The value of a (fresh) entry, renewing its age; null for no entry. */
    public V getApplicationObjectFromCacheEntry(ObjectCache.Entry<V> cacheEntry) {
        if (cacheEntry == null) {
            return null;
        }
        cacheEntry.touch();
        return cacheEntry.getEntry();
    }
}
