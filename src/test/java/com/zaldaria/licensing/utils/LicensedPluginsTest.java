/*
 * Tests LicensedPluginUtils, OtherPluginLicenseService and DelegatingLicenseService against a Host
 * where two more plugins publish LicensedPlugin states from their own bundles. The first test
 * reads every published state and how a plugin-manager licence changes the own plugin's error; the
 * second points the own plugin at another as its delegate through its plugin parameters. Method
 * order is fixed by name so that the delegation test, whose change cannot be undone, runs after
 * the other.
 */
package com.zaldaria.licensing.utils;

import static com.zaldaria.licensing.TestSupport.PLUGIN_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;
import com.zaldaria.licensing.TestSupport;
import com.zaldaria.licensing.TestSupport.License;
import com.zaldaria.licensing.delegated.DelegatingLicenseService;
import com.zaldaria.licensing.other.OtherPluginLicenseService;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;
import standin.HostPlugin;

/** By name: the delegate, once read, stays for the service's life, so delegation comes last. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LicensedPluginsTest {
    private static final String OTHER_KEY = "com.example.other";
    private static final String EXPIRED_KEY = "com.example.expired";
    /**
     * Expiration date the other plugin is expected to report for its licence.
     */
    private static final Date EXPIRY = new Date(1800000000000L);
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startHost(null);
        // Expected to read back as licensed by the plugin manager, with EXPIRY as its licence
        // expiration.
        publish(new LicensedPluginBean(OTHER_KEY, null, false, false, false, null, EXPIRY, true, true, null));
        // Expected to read back with an EXPIRED error and hasZaldariaLicense true.
        publish(new LicensedPluginBean(EXPIRED_KEY, null, false, false, true, null, null, false, false, "EXPIRED"));
    }

    /** Registers a licence state as the named plugin does, in that plugin's own bundle. */
    private static void publish(LicensedPlugin state) throws Exception {
        // The plugin's name is set to its key.
        HostPlugin plugin = host.installPlugin(state.getLicensedPluginKey(), state.getLicensedPluginKey(), Map.of());
        plugin.getBundle().getBundleContext().registerService(LicensedPlugin.class.getName(), state, null);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void collectsEveryPluginsStateWithItsErrorAndThisPluginsAtlassianError() {
        LicensedPluginUtils utils = host.getBean(LicensedPluginUtils.class);
        Map<String, LicensedPlugin> licensedPlugins = utils.getLicensedPlugins();
        // The own plugin is expected beside the two published ones, although this test publishes
        // nothing for it.
        assertEquals(Set.of(PLUGIN_KEY, OTHER_KEY, EXPIRED_KEY), licensedPlugins.keySet());
        assertEquals("EXPIRED", licensedPlugins.get(EXPIRED_KEY).getError());
        assertTrue(licensedPlugins.get(EXPIRED_KEY).hasZaldariaLicense());
        assertTrue(licensedPlugins.get(OTHER_KEY).isAtlassianLicensed());
        assertEquals(EXPIRY, licensedPlugins.get(OTHER_KEY).getZaldariaLicenseExpirationDate());
        assertNull(licensedPlugins.get(PLUGIN_KEY).getError());

        // An expired plugin-manager licence is expected to show up in the own plugin's state as
        // not licensed with error EXPIRED.
        var registration = TestSupport.registerLicense(host, new License("raw", PLUGIN_KEY, false, false, false,
                Option.some(LicenseError.EXPIRED), Option.none()));
        try {
            LicensedPlugin own = utils.getLicensedPlugins().get(PLUGIN_KEY);
            assertFalse(own.isAtlassianLicensed());
            assertEquals("EXPIRED", own.getError());
        } finally {
            registration.unregister();
        }
    }

    @Test
    void delegatingPluginTakesOverItsDelegatesState() {
        DelegatingLicenseService delegating = host.getBean(DelegatingLicenseService.class);
        OtherPluginLicenseService otherPlugins = host.getBean(OtherPluginLicenseService.class);
        // Before a delegate is set, the own plugin is expected to be unlicensed, the other plugin
        // licensed and evaluation, and unknown or expired keys licensed neither way.
        assertFalse(delegating.isLicensed());
        assertTrue(otherPlugins.isLicensed(OTHER_KEY));
        assertTrue(otherPlugins.isEvaluation(OTHER_KEY));
        assertFalse(otherPlugins.isLicensed(EXPIRED_KEY));
        assertFalse(otherPlugins.isLicensed("com.example.unknown"));
        assertFalse(otherPlugins.isEvaluation("com.example.unknown"));

        Map<String, String> parameters = host.getBean(PluginAccessor.class).getPlugin(PLUGIN_KEY).getPluginInformation().getParameters();
        // Writes into the live parameter map of the own plugin; later lookups are expected to see
        // OTHER_KEY as delegate and take over its licensed and evaluation state.
        parameters.put(DelegatingLicenseService.DELEGATE_PLUGIN_KEY, OTHER_KEY);
        LicensedPlugin own = host.getBean(LicensedPluginUtils.class).getLicensedPlugins().get(PLUGIN_KEY);
        assertEquals(PLUGIN_KEY, own.getLicensedPluginKey());
        assertEquals(OTHER_KEY, own.getDelegatePluginKey());
        assertTrue(own.isAtlassianLicensed());
        assertNull(own.getError());
        assertEquals(OTHER_KEY, delegating.getDelegatePluginKey());
        assertTrue(delegating.isLicensed());
        assertTrue(delegating.isEvaluation());
        // Other-plugin queries for the own key are expected to follow the delegate too.
        assertTrue(otherPlugins.isLicensed(PLUGIN_KEY));
    }
}
