// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin;

public interface ModuleDescriptorFactory {
    /** @return a new, uninitialised module descriptor of the type named as in plugin XML */
    ModuleDescriptor getModuleDescriptor(String type) throws IllegalAccessException, InstantiationException, ClassNotFoundException;
}
