package com.pelrovo.agent.android.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the least recently used one beyond that.
 */
public class BoundedCache<K, V> {

    private final int maxSize;

    private final Map<K, V> map;

    @SuppressWarnings("unchecked")
    public BoundedCache(int maxSize) {
        this.maxSize = maxSize;
        this.map = new BoundedLinkedHashMap(this, 16, 0.75f, true);
    }

    static int getMaxSize(BoundedCache cache) {
        return cache.maxSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }

    /** A copy of the entries, least recently used first. */
    public synchronized Collection<Map.Entry<K, V>> getAll() {
        return new ArrayList<Map.Entry<K, V>>(map.entrySet());
    }
}
