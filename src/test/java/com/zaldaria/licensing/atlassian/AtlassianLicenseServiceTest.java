/*
 * Tests AtlassianLicenseService and DualLicenseService against a running Host whose plugin licence
 * comes from managers registered in each test and whose product licence comes from the static
 * productLicense field. The LicenseHandler given to startHost reads that field on each call, so a
 * test changes the product licence just by assigning it. Every registration is unregistered before
 * the next one, and between registrations the services are expected to report no plugin licence at
 * all.
 */
package com.zaldaria.licensing.atlassian;

import static com.zaldaria.licensing.TestSupport.PLUGIN_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;
import com.zaldaria.licensing.TestSupport;
import com.zaldaria.licensing.TestSupport.License;
import com.zaldaria.licensing.TestSupport.ProductLicense;
import com.zaldaria.licensing.dual.DualLicenseService;

import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import standin.Host;

class AtlassianLicenseServiceTest {
    private static final DateTime MAINTENANCE = new DateTime(2027, 6, 1, 0, 0);
    /**
     * Valid, evaluation and data centre, with a maintenance date and no error.
     */
    private static final License VALID = new License("raw", PLUGIN_KEY, true, true, true, Option.none(), Option.some(MAINTENANCE));
    /**
     * Invalid with an EXPIRED error and no maintenance date.
     */
    private static final License EXPIRED = new License("raw", PLUGIN_KEY, false, false, false, Option.some(LicenseError.EXPIRED), Option.none());
    /**
     * Static so the LicenseHandler lambda sees each newly assigned value; null makes the handler
     * return no product licence.
     */
    private static SingleProductLicenseDetailsView productLicense;
    private static Host host;
    private static AtlassianLicenseService service;
    private static DualLicenseService dual;

    @BeforeAll
    static void start() throws Exception {
        // Answers only the "jira" product key; any other key gets null.
        host = TestSupport.startHost(productKey -> "jira".equals(productKey) ? productLicense : null);
        service = host.getBean(AtlassianLicenseService.class);
        dual = host.getBean(DualLicenseService.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void readsThePluginLicenceFromThePluginManager() {
        // Expects no licence before any manager is registered.
        assertNoLicence();
        ServiceRegistration<PluginLicenseManager> registration = TestSupport.registerLicense(host, VALID);
        assertTrue(service.hasLicense());
        assertTrue(service.isLicensed());
        assertTrue(service.isEvaluation());
        assertTrue(service.isDataCenter());
        assertEquals(PLUGIN_KEY, service.getPluginKey());
        assertEquals(Optional.of(MAINTENANCE), service.getMaintenanceExpiryDate());
        assertEquals(Optional.empty(), service.getError());
        registration.unregister();

        registration = TestSupport.registerLicense(host, EXPIRED);
        assertTrue(service.hasLicense());
        assertFalse(service.isLicensed());
        assertEquals(Optional.of(LicenseError.EXPIRED), service.getError());
        registration.unregister();

        registration = TestSupport.registerLicense(host, null);
        assertNoLicence();
        registration.unregister();
        // A licence whose raw text is empty is expected to count as no licence, even though it is
        // marked valid.
        registration = TestSupport.registerLicense(host, new License("", PLUGIN_KEY, true, false, false, Option.none(), Option.none()));
        assertFalse(service.hasLicense());
        registration.unregister();
    }

    private static void assertNoLicence() {
        assertFalse(service.hasLicense());
        assertFalse(service.isLicensed());
        assertFalse(service.isEvaluation());
        assertNull(service.getPluginKey());
        assertEquals(Optional.empty(), service.getError());
        assertEquals(Optional.empty(), service.getMaintenanceExpiryDate());
    }

    @Test
    void theProductLicenceDecidesTheApplicationTypeAndMaxUsers() {
        productLicense = null;
        // With no product licence, maxUsers is expected to be 0 rather than empty.
        assertEquals(Optional.of(0), service.maxUsers());
        assertFalse(service.isDeveloperLicensedApplication());

        // A "Developer" type name is expected to mark a developer application and its 25 users to
        // become maxUsers.
        productLicense = new ProductLicense("Developer", false, 25);
        assertTrue(service.isDeveloperLicensedApplication());
        assertFalse(service.isEvaluationLicensedApplication());
        assertEquals(Optional.of(25), service.maxUsers());

        // An unlimited product licence is expected to give an empty maxUsers.
        productLicense = new ProductLicense("evaluation", true, 0);
        assertTrue(service.isEvaluationLicensedApplication());
        assertEquals(Optional.empty(), service.maxUsers());
    }

    @Test
    void dualAnswersFromTheAtlassianSideWhenItHasALicence() {
        // While the plugin has no licence, dual is expected to report 0 users and no plugin key
        // despite the product licence's 10 users.
        productLicense = new ProductLicense("commercial", false, 10);
        assertFalse(dual.hasLicense());
        assertFalse(dual.isLicensed());
        assertEquals(Optional.empty(), dual.getError());
        assertEquals(Optional.of(0), dual.maxUsers());
        assertNull(dual.getPluginKey());

        // Even an expired plugin licence is expected to switch dual to the plugin-manager answers:
        // its error, the product's 10 users and the plugin key.
        ServiceRegistration<PluginLicenseManager> registration = TestSupport.registerLicense(host, EXPIRED);
        assertTrue(dual.hasLicense());
        assertFalse(dual.isLicensed());
        assertEquals(Optional.of(LicenseError.EXPIRED), dual.getError());
        assertEquals(Optional.of(10), dual.maxUsers());
        assertEquals(PLUGIN_KEY, dual.getPluginKey());
        registration.unregister();

        registration = TestSupport.registerLicense(host, VALID);
        assertTrue(dual.isLicensed());
        assertTrue(dual.isEvaluation());
        assertTrue(dual.isDataCenter());
        assertEquals(Optional.of(MAINTENANCE), dual.getMaintenanceExpiryDate());
        registration.unregister();
    }
}
