/*
 * Checks how plugin events turn the library's configuration servlet and its web item on and off
 * inside a running Host. The test broadcasts disabling, disabled and enabled events and, after
 * each, reads both module descriptors and the page's HTTP status. A second licensed plugin serving
 * the same servlet key is expected to keep the own servlet off while it is enabled and to hand the
 * page back once it is disabled.
 */
package com.zaldaria.licensing.servlet;

import static com.zaldaria.licensing.TestSupport.PLUGIN_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.zaldaria.licensing.TestSupport;
import com.zaldaria.licensing.utils.LicensedPlugin;
import com.zaldaria.licensing.utils.LicensedPluginBean;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.HostPlugin;

class DynamicComponentInstallerTest {
    private static final String SERVLET_KEY = "zaldaria-licensing-config-servlet";
    private static final String WEBITEM_KEY = "zaldaria-licensing-config-servlet-webitem";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startHost(null);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * False both when the plugin has no descriptor with that key and when the descriptor is
     * disabled.
     */
    private static boolean enabled(Plugin plugin, String key) {
        ModuleDescriptor descriptor = plugin.getModuleDescriptor(key);
        return descriptor != null && descriptor.isEnabled();
    }

    private static int pageStatus() throws Exception {
        // Anonymous request: 302 means the servlet answers and redirects to login, 404 means no
        // servlet is mapped to the path.
        return TestSupport.send(host, null, "/plugins/servlet/zaldaria-licensing", null).statusCode();
    }

    @Test
    void pluginEventsInstallAndRemoveThePageUnlessAnotherLicensedPluginServesIt() throws Exception {
        Plugin own = host.getBean(PluginAccessor.class).getPlugin(PLUGIN_KEY);
        assertTrue(enabled(own, SERVLET_KEY));
        assertTrue(enabled(own, WEBITEM_KEY));
        assertEquals(302, pageStatus());

        // Disabling the own plugin is expected to remove both modules and unmap the page.
        host.broadcast(new PluginDisablingEvent(own));
        assertFalse(enabled(own, SERVLET_KEY));
        assertFalse(enabled(own, WEBITEM_KEY));
        assertEquals(404, pageStatus());

        HostPlugin unrelated = host.installPlugin("com.example.unrelated", "Unrelated", Map.of());
        // Disabling a plugin that registers no licensed state is expected to change nothing.
        host.broadcast(new PluginDisabledEvent(unrelated));
        assertFalse(enabled(own, SERVLET_KEY));

        // It gets a release date parameter and registers a LicensedPlugin state from its own
        // bundle, as a licensed plugin would.
        HostPlugin other = host.installPlugin("com.example.other", "Other", Map.of(TestSupport.RELEASE_DATE, "token"));
        other.getBundle().getBundleContext().registerService(LicensedPlugin.class.getName(),
                new LicensedPluginBean("com.example.other", null, true, false, true, null, null, false, false, null), null);
        // A servlet descriptor with the same key and class is built by hand and enabled in the
        // other plugin, so that plugin serves the page.
        ModuleDescriptor otherServlet = ComponentLocator.getComponent(ModuleDescriptorFactory.class).getModuleDescriptor("servlet");
        otherServlet.init(other, DocumentHelper.parseText("<servlet key=\"" + SERVLET_KEY + "\" class=\"" + ConfigServlet.class.getName()
                + "\"><url-pattern>/zaldaria-licensing*</url-pattern></servlet>").getRootElement());
        other.addModuleDescriptor(otherServlet);
        ((StateAware) otherServlet).enabled();
        // Re-enabling the own plugin is expected to restore the web item but leave the servlet
        // off.
        host.broadcast(new PluginEnabledEvent(own));
        assertFalse(enabled(own, SERVLET_KEY), "the other plugin serves the page");
        assertTrue(enabled(own, WEBITEM_KEY));

        ((StateAware) otherServlet).disabled();
        host.broadcast(new PluginDisabledEvent(other));
        assertTrue(enabled(own, SERVLET_KEY));
        assertEquals(302, pageStatus());
    }
}
