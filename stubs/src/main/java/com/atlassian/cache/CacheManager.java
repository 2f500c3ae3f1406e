// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.cache;

public interface CacheManager {
    /** @return the cache of this name, made on first use; loader may be null */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
