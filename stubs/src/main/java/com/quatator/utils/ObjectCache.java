// Stand-in for the host platform's com.quatator.utils.ObjectCache: a size-bounded cache whose entries a refresher ages out.
package com.quatator.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most {@code maxSize} entries (least recently used goes first). {@link #lookup} gives null for a
 * missing entry or one the refresher finds stale.
 */
public class ObjectCache<K, V> {

    private final TimeBasedCacheRefresher<V> refresher;
    private final Map<K, Entry<V>> entries;

    public ObjectCache(TimeBasedCacheRefresher<V> refresher, int maxSize) {
        this(refresher, maxSize, true);
    }

    /** The last argument (the platform's thread-safety switch) is always on here. */
    public ObjectCache(TimeBasedCacheRefresher<V> refresher, final int maxSize, boolean threadSafe) {
        this.refresher = refresher;
        this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V lookup(K key) {
        Entry<V> entry = entries.get(key);
        if (entry != null && refresher.isStale(entry)) {
            entries.remove(key);
            return null;
        }
        return refresher.getApplicationObjectFromCacheEntry(entry);
    }

    public synchronized void update(K key, V value) {
        entries.put(key, new Entry<>(value));
    }

    /** A cached value and when it was stored (or last renewed). */
    public static class Entry<V> {

        private final V entry;
        private long timestamp = System.currentTimeMillis();

        Entry(V entry) {
            this.entry = entry;
        }

        public V getEntry() {
            return entry;
        }

        public long getTimestamp() {
            return timestamp;
        }

        void touch() {
            timestamp = System.currentTimeMillis();
        }
    }
}
