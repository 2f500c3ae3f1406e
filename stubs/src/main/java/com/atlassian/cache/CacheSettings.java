// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.cache;

/**
 * How a cache behaves across nodes and how long its entries live. The stand-in host keeps every
 * cache on this one node, in memory, so it has nothing to read here.
 */
public final class CacheSettings {
}
