// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisablingEvent extends PluginEvent {
    public PluginDisablingEvent(Plugin plugin) {
        super(plugin);
    }
}
