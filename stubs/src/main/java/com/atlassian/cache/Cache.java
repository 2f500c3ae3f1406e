// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.cache;

public interface Cache<K, V> {
    /** @return the value, loaded by the cache's loader when missing and it has one; else null */
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
