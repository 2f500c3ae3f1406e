// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
