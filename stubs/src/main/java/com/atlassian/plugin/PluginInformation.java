// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

/** The plugin's descriptor information: its parameters, such as x-zaldaria-release-date. */
public class PluginInformation {
    private final Map<String, String> parameters = new HashMap<>();

    public Map<String, String> getParameters() {
        return parameters;
    }
}
