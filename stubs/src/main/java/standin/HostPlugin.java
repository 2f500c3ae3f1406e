// Stand-in host (no registry serves the Atlassian host): an installed plugin and its modules.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;

public class HostPlugin implements Plugin {
    private final String key;
    private final String name;
    private final Bundle bundle;
    private final PluginInformation pluginInformation = new PluginInformation();
    private final Map<String, ModuleDescriptor> modules = new ConcurrentHashMap<>();

    HostPlugin(String key, String name, Map<String, String> parameters, Bundle bundle) {
        this.key = key;
        this.name = name;
        this.bundle = bundle;
        pluginInformation.getParameters().putAll(parameters);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The plugin's OSGi bundle, in whose context its services are registered. */
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public ModuleDescriptor getModuleDescriptor(String key) {
        return modules.get(key);
    }

    /** A module added under a key that the plugin already holds replaces the earlier one. */
    @Override
    public void addModuleDescriptor(ModuleDescriptor moduleDescriptor) {
        modules.put(moduleDescriptor.getKey(), moduleDescriptor);
    }

    Collection<ModuleDescriptor> getModuleDescriptors() {
        return modules.values();
    }

    @Override
    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
