// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEvent {
    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
