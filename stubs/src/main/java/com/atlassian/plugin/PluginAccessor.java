// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** @return the installed plugin with this key, or null */
    Plugin getPlugin(String key);
}
