// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Each call names one setting; the stand-in host's in-memory caches apply none of them. */
public class CacheSettingsBuilder {
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfterWrite, TimeUnit unit) {
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder statisticsEnabled() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings();
    }
}
