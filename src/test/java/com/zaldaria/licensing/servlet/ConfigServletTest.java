/*
 * Drives the licensing configuration page over HTTP on a running Host, with one more plugin
 * registered as licensed so that the page lists two plugins. The tests check who may see the page
 * at all, the order and names of the listed plugins, and that lookups and keys that do not verify
 * show no licence while an empty key asks for one.
 */
package com.zaldaria.licensing.servlet;

import static com.zaldaria.licensing.TestSupport.PLUGIN_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaria.licensing.TestSupport;
import com.zaldaria.licensing.utils.LicensedPlugin;
import com.zaldaria.licensing.utils.LicensedPluginBean;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.HostPlugin;

class ConfigServletTest {
    private static final String PAGE = "/plugins/servlet/zaldaria-licensing";
    /**
     * Markup the page is expected to show only for a verified licence; every test here asserts it
     * is absent.
     */
    private static final String LICENSE = "<dl class=\"license\">";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startHost(null);
        HostPlugin other = host.installPlugin("com.example.other", "Other Plugin", Map.of());
        // Registered from the other plugin's own bundle context, so the state is published by that
        // plugin.
        other.getBundle().getBundleContext().registerService(LicensedPlugin.class.getName(),
                new LicensedPluginBean("com.example.other", null, false, false, false, null, null, true, false, null), null);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void anonymousIsSentToLoginAndANonAdministratorGetsNothing() throws Exception {
        HttpResponse<String> anonymous = TestSupport.send(host, null, PAGE + "?pluginKey=x", null);
        assertEquals(302, anonymous.statusCode());
        // The login redirect is expected to carry the full page URL, query included, URL-encoded
        // in os_destination.
        String page = "http://127.0.0.1:" + host.getPort() + PAGE + "?pluginKey=x";
        assertTrue(anonymous.headers().firstValue("Location").orElseThrow()
                .endsWith("/login.jsp?os_destination=" + URLEncoder.encode(page, StandardCharsets.UTF_8)));

        // bob is expected to be no administrator, so even a POST from him gets an empty body.
        HttpResponse<String> user = TestSupport.send(host, "bob", PAGE, "licenseKey=x");
        assertEquals("", user.body());
    }

    @Test
    void theAdministratorSeesTheLicensedPluginsWithTheirNames() throws Exception {
        HttpResponse<String> response = TestSupport.send(host, "admin", PAGE, null);
        assertEquals(200, response.statusCode());
        String body = response.body();
        // The own plugin is expected to be listed before com.example.other.
        assertTrue(body.indexOf(PLUGIN_KEY) < body.indexOf("com.example.other"), body);
        assertTrue(body.contains("<td>Licensed Plugin</td>") && body.contains("<td>Other Plugin</td>"), body);
        assertFalse(body.contains(LICENSE));
    }

    @Test
    void lookupsAndKeysThatDoNotVerifyShowNoLicenceAndAnEmptyKeyIsRequired() throws Exception {
        assertFalse(TestSupport.send(host, "admin", PAGE + "?pluginKey=" + PLUGIN_KEY, null).body().contains(LICENSE));
        // A three-part key that does not verify is expected to be echoed back in the textarea,
        // with neither an error message nor a licence.
        HttpResponse<String> posted = TestSupport.send(host, "admin", PAGE, "licenseKey=abc.def.ghi");
        assertTrue(posted.body().contains(">abc.def.ghi</textarea>"));
        assertFalse(posted.body().contains(LICENSE));
        assertFalse(posted.body().contains("A license key is required"));
        // An empty key is expected to bring up the required-key message.
        assertTrue(TestSupport.send(host, "admin", PAGE, "licenseKey=").body().contains("A license key is required"));
    }
}
