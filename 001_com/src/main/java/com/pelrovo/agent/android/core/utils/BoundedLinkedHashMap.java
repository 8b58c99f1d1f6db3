/*
 * LinkedHashMap that drops its eldest entry whenever it grows past the owning cache's maximum
 * size.
 */
package com.pelrovo.agent.android.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedLinkedHashMap extends LinkedHashMap {
    private static final long serialVersionUID = 1L;

    final BoundedCache cache;

    BoundedLinkedHashMap(BoundedCache cache, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.cache = cache;
    }

    /**
     * Runs after each insertion; with a maximum of 3, a fourth insert gives 4 > 3, so the eldest
     * entry is removed.
     */
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > BoundedCache.getMaxSize(this.cache);
    }
}
