// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    /** @return the module with this key, or null */
    ModuleDescriptor getModuleDescriptor(String key);

    void addModuleDescriptor(ModuleDescriptor moduleDescriptor);

    PluginInformation getPluginInformation();
}
