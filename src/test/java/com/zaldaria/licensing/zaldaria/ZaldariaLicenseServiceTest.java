/*
 * Tests ZaldariaLicenseService on a running Host, signing tokens with a key made here that the
 * service is expected not to accept. It checks that such tokens are refused without anything being
 * stored, how a stored token moves between plugin settings and the service's cache through
 * invalidation and removal, and that a release date token signed with this key is ignored.
 */
package com.zaldaria.licensing.zaldaria;

import static com.zaldaria.licensing.TestSupport.PLUGIN_KEY;
import static com.zaldaria.licensing.TestSupport.RELEASE_DATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.zaldaria.licensing.TestSupport;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ZaldariaLicenseServiceTest {
    /**
     * Settings key under which a licence token for PLUGIN_KEY is stored; the tests read and write
     * it directly.
     */
    private static final String SETTINGS_KEY = "com.zaldaria.licenses." + PLUGIN_KEY;
    private static Host host;
    private static RSAKey key;
    private static ZaldariaLicenseService service;
    private static PluginSettings settings;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startHost(null);
        key = TestSupport.newKey();
        service = host.getBean(ZaldariaLicenseService.class);
        settings = host.getBean(PluginSettingsFactory.class).createGlobalSettings();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void tokensNotSignedByTheIssuerAreRefusedAndNothingIsStored() throws Exception {
        // A year ahead, so a refusal cannot be due to expiry.
        Date nextYear = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        String madeHere = TestSupport.sign(key, TestSupport.licenceClaims(PLUGIN_KEY, nextYear).build());
        for (String licenseKey : List.of(madeHere, "not.a.token", "")) {
            // setLicenseKey is expected to return null for each key; the key itself is the failure
            // message.
            assertNull(service.setLicenseKey(licenseKey), licenseKey);
        }
        assertNull(settings.get(SETTINGS_KEY));
        assertNull(service.getLicense());
        assertFalse(service.hasLicense());
        assertFalse(service.isLicensed());
        assertFalse(service.inGracePeriod());
        assertFalse(service.isEvaluation());
        assertFalse(service.isDeveloperLicensedApplication());
        assertFalse(service.isDataCenter());
        // Without a licence the error is expected to be EXPIRED and maxUsers 0.
        assertEquals(Optional.of(LicenseError.EXPIRED), service.getError());
        assertEquals(Optional.of(0), service.maxUsers());
    }

    @Test
    void aStoredLicenceIsReloadedAfterInvalidationAndGoneAfterRemoval() throws Exception {
        // Expiry set to now; the token goes straight into settings, bypassing setLicenseKey.
        String stored = TestSupport.sign(key, TestSupport.licenceClaims(PLUGIN_KEY, new Date()).build());
        Cache<String, String> cache = host.getBean(CacheManager.class).getCache("com.zaldaria.licenses.cache", null, null);
        settings.put(SETTINGS_KEY, stored);
        // After invalidation the cache is expected to hold the stored token again, read back from
        // settings.
        service.invalidateCache(PLUGIN_KEY);
        assertEquals(stored, cache.get(PLUGIN_KEY));
        assertNull(service.getLicense(PLUGIN_KEY), "a stored licence is still verified");

        service.removeLicense(PLUGIN_KEY);
        assertNull(settings.get(SETTINGS_KEY));
        // After removal the cache is expected to hold an empty string rather than nothing, and the
        // settings entry to be gone.
        assertEquals("", cache.get(PLUGIN_KEY));
        // Asking for the "*" key is expected to find nothing as well.
        assertNull(service.getLicense("*"));
    }

    @Test
    void releaseDateIsNullWhenMissingOrNotSignedByTheIssuer() throws Exception {
        Map<String, String> parameters = host.getBean(PluginAccessor.class).getPlugin(PLUGIN_KEY).getPluginInformation().getParameters();
        assertNull(service.getReleaseDate());
        // A release date token signed with this test's key is expected to be ignored.
        parameters.put(RELEASE_DATE, TestSupport.sign(key, new JWTClaimsSet.Builder().claim("releaseDate", 1700000000L).build()));
        try {
            assertNull(service.getReleaseDate());
        } finally {
            // Removed in finally because the parameter map belongs to the host shared by all
            // tests.
            parameters.remove(RELEASE_DATE);
        }
    }
}
