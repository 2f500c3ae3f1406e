// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin;

import org.dom4j.Element;

public interface ModuleDescriptor {
    /** Binds the module to its plugin and reads its definition from the module's XML. */
    void init(Plugin plugin, Element element);

    String getKey();

    boolean isEnabled();

    void destroy();
}
