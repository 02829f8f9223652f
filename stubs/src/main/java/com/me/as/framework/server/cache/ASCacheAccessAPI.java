// Stand-in for the application server's cache service: an in-memory cache holding values by
// reference, one map per cache type.
package com.me.as.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ASCacheAccessAPI {

    private static final int DEFAULT_CACHE_TYPE = 0;
    private final Map<Integer, Map<String, Object>> caches = new ConcurrentHashMap<>();

    public Object getCache(String key) {
        return getCache(key, DEFAULT_CACHE_TYPE);
    }

    public Object getCache(String key, int cacheType) {
        Map<String, Object> cache = caches.get(cacheType);
        return cache == null || key == null ? null : cache.get(key);
    }

    public void putCache(String key, Object value) {
        putCache(key, value, DEFAULT_CACHE_TYPE);
    }

    /** Stores the value itself (no copy); a null value removes the key. */
    public void putCache(String key, Object value, int cacheType) {
        if (key == null) {
            return;
        }
        if (value == null) {
            removeCache(key, cacheType);
        } else {
            caches.computeIfAbsent(cacheType, t -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public void removeCache(String key) {
        removeCache(key, DEFAULT_CACHE_TYPE);
    }

    public void removeCache(String key, int cacheType) {
        Map<String, Object> cache = caches.get(cacheType);
        if (cache != null && key != null) {
            cache.remove(key);
        }
    }
}
