// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin.event;

public interface PluginEventManager {
    /** Routes events to the listener's annotated methods until it is unregistered. */
    void register(Object listener);

    void unregister(Object listener);
}
