/*
 * Builds servlet and web-item module descriptors from inline XML and attaches them to the plugin
 * whose key LicensedPluginUtils.getPluginKey returns. installComponents first searches every
 * licensed plugin for an enabled module with the same key, then creates a descriptor through the
 * host's ModuleDescriptorFactory, initialises it from the parsed XML, adds it to the plugin and
 * enables it. uninstallComponents looks only at that plugin's own modules, disabling and
 * destroying whatever it finds.
 */
package com.zaldaria.licensing.servlet;

import com.zaldaria.licensing.utils.LicensedPluginUtils;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the config servlet module and its admin menu item to the owning plugin at runtime, each only
 * when no licensed plugin already has it enabled.
 */
@Named
public class DynamicComponentInstallerImpl implements DynamicComponentInstaller {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Key used both to detect an enabled copy on any licensed plugin and to find this plugin's own
     * copy on uninstall.
     */
    private static final String SERVLET_KEY = "zaldaria-licensing-config-servlet";
    private static final String SERVLET_ROOT = "/plugins/servlet";
    private static final String SERVLET_PATH = "/zaldaria-licensing";

    /**
     * The trailing * lets the pattern match paths starting with SERVLET_PATH, including the bare
     * /zaldaria-licensing the menu link points at.
     */
    private static final String SERVLET_XML = "<servlet key=\""+SERVLET_KEY+"\" " +
            "name=\"Config Servlet\" " +
            "class=\""+ ConfigServlet.class.getName()+"\">\n" +
            "   <url-pattern>"+SERVLET_PATH+"*</url-pattern>\n" +
            "</servlet>\n";

    /**
     * Platform id to admin menu section; a platform missing here makes SECTIONS.get return null,
     * and String.replace then throws NullPointerException.
     */
    private static final Map<String,String> SECTIONS = new HashMap<>();
    /**
     * Placeholder inside WEBITEM_XML, swapped for the platform's section before the XML is parsed.
     */
    private static final String SECTION = "%%SECTION%%";

    private static final String WEBITEM_KEY = "zaldaria-licensing-config-servlet-webitem";
    /**
     * The link joins SERVLET_ROOT and SERVLET_PATH into /plugins/servlet/zaldaria-licensing, which
     * the servlet's url-pattern matches.
     */
    private static final String WEBITEM_XML = "<web-item key=\"" + WEBITEM_KEY + "\" section=\"" + SECTION + "\">\n" +
            "   <label key=\"Zaldaria Licensing\">Zaldaria Licensing</label>\n" +
            "   <link linkId=\"zaldaria-licensing-webitem\">" + SERVLET_ROOT + SERVLET_PATH + "</link>\n" +
            "</web-item>";

    private final LicensedPluginUtils licensedPluginUtils;
    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;

    static {
        SECTIONS.put("bamboo", "system.admin/plugins");
        SECTIONS.put("bitbucket", "atl.admin/admin-plugins-section");
        SECTIONS.put("conf", "system.admin/marketplace_confluence");
        SECTIONS.put("jira", "admin_plugins_menu/upm_section");
        SECTIONS.put("fisheye", "system.admin/system");
    }

    @Inject
    public DynamicComponentInstallerImpl(LicensedPluginUtils licensedPluginUtils,
                                         @ComponentImport PluginAccessor pluginAccessor,
                                         @ComponentImport ApplicationProperties applicationProperties) {
        this.licensedPluginUtils = licensedPluginUtils;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
    }

    private Plugin getPlugin() {
        return pluginAccessor.getPlugin(licensedPluginUtils.getPluginKey());
    }

    @Override
    public void installComponents() {
        // create servlet module descriptor if no licensed plugin has it enabled
        if(getAnyEnabledModuleDescriptor(SERVLET_KEY) == null) {
            // createModuleDescriptor may return null, in which case installDescriptor adds
            // nothing.
            installDescriptor(createModuleDescriptor("servlet"), SERVLET_XML);
        }
        // create the admin menu item in the same way, in the host application's section
        if(getAnyEnabledModuleDescriptor(WEBITEM_KEY) == null) {
            // For example, when getPlatformId returns jira, the section becomes
            // admin_plugins_menu/upm_section.
            installDescriptor(createModuleDescriptor("web-item"), WEBITEM_XML.replace(SECTION, SECTIONS.get(applicationProperties.getPlatformId())));
        }
    }

    @Override
    public void uninstallComponents() {
        // Only this plugin's modules are removed; copies enabled on other licensed plugins stay in
        // place.
        uninstallModule(getOwnModuleDescriptor(SERVLET_KEY));
        uninstallModule(getOwnModuleDescriptor(WEBITEM_KEY));
    }

    private void uninstallModule(ModuleDescriptor descriptor) {
        if(descriptor!=null) {
            // Disabling first, when supported, reverses the enable step in installDescriptor
            // before destroy releases the descriptor.
            if(descriptor instanceof StateAware) {
                ((StateAware)descriptor).disabled();
            }
            descriptor.destroy();
        }
    }

    private ModuleDescriptor createModuleDescriptor(String type) {
        try {
            // The factory is looked up statically rather than injected, and asked for a fresh
            // descriptor of the given module type.
            return ComponentLocator.getComponent(ModuleDescriptorFactory.class).getModuleDescriptor(type);
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            log.error("Failed to get "+ type +" module descriptor", e);
            // Failure is logged and turned into null, which installDescriptor treats as nothing to
            // install.
            return null;
        }
    }

    /**
     * Returns any enabled descriptor with this key on a licensed plugin, or null; plugins lacking
     * the module give null and are filtered out before isEnabled is called.
     */
    private ModuleDescriptor getAnyEnabledModuleDescriptor(String key) {
        return licensedPluginUtils.getLicensedPlugins().values()
                .stream()
                .map(licensedPlugin -> pluginAccessor.getPlugin(licensedPlugin.getLicensedPluginKey()))
                .map(plugin -> plugin.getModuleDescriptor(key))
                .filter(Objects::nonNull)
                .filter(ModuleDescriptor::isEnabled)
                .findAny()
                .orElse(null);
    }

    private ModuleDescriptor getOwnModuleDescriptor(String key) {
        // Unlike the search above, this checks only this plugin and ignores whether the module is
        // enabled.
        return pluginAccessor.getPlugin(licensedPluginUtils.getPluginKey()).getModuleDescriptor(key);
    }

    /**
     * Returns the installed descriptor, or null when none was given or the XML failed to parse;
     * callers ignore the result.
     */
    private ModuleDescriptor installDescriptor(ModuleDescriptor descriptor, String descriptorXml) {
        if(descriptor != null) {
            try {
                // Parsing comes first, so a parse error leaves the plugin unchanged.
                Element descriptorElement = DocumentHelper.parseText(descriptorXml).getRootElement();
                Plugin plugin = getPlugin();
                log.debug("Installing descriptor " + descriptor.getClass().getSimpleName() + " for plugin: " + plugin.getKey());
                // The descriptor is initialised from the XML before being added, and enabled only
                // once it belongs to the plugin.
                descriptor.init(plugin, descriptorElement);
                plugin.addModuleDescriptor(descriptor);
                if (descriptor instanceof StateAware) {
                    ((StateAware)descriptor).enabled();
                }
                return descriptor;
            } catch (DocumentException e) {
                log.error("Error parsing module descriptor", e);
            }
        }
        return null;
    }

}
