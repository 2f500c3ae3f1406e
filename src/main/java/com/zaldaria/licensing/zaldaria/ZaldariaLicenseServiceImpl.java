package com.zaldaria.licensing.zaldaria;

import com.zaldaria.licensing.crypto.CryptoException;
import com.zaldaria.licensing.crypto.JWTLicenseProvider;
import com.zaldaria.licensing.crypto.JWTReleaseDateProvider;
import com.zaldaria.licensing.crypto.LicenseProvider;
import com.zaldaria.licensing.crypto.ReleaseDateProvider;
import com.zaldaria.licensing.license.ZaldariaLicense;
import com.zaldaria.licensing.license.LicenseType;
import com.zaldaria.licensing.utils.LicensedPluginUtils;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseError;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A licensing service for working with JWT
 *
 */
@Named
public class ZaldariaLicenseServiceImpl implements ZaldariaLicenseService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The cache is shared across nodes and replicated by invalidation. Entries expire 12 hours
     * after being written, and at most 100 are held.
     */
    private static final CacheSettings CACHE_SETTINGS = new CacheSettingsBuilder()
            .remote()
            .replicateViaInvalidation()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .maxEntries(100)
            .flushable()
            .statisticsEnabled()
            .build();

    /**
     * Prefix of the plugin settings key a licence is stored under; the cache itself is keyed by
     * the bare plugin key.
     */
    private static final String PLUGIN_SETTINGS_PREFIX = "com.zaldaria.licenses.";
    private final LicensedPluginUtils licensedPluginUtils;
    private final PluginSettingsFactory pluginSettingsFactory;

    private final LicenseProvider licenseProvider;
    private final ReleaseDateProvider releaseDateProvider;
    private final Cache<String, String> encryptedLicenses;

    /**
     * Instantiates a new Zaldaria license service impl.
     *
     * @param licensedPluginUtils   A simple utility for easier retrieval of plugin information
     * @param pluginSettingsFactory Access to global plugin settings stores
     * @param cacheManager          Access to remote caches
     */
    @Inject
    public ZaldariaLicenseServiceImpl(
            final LicensedPluginUtils licensedPluginUtils,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport CacheManager cacheManager
    ) {
        this.licensedPluginUtils = licensedPluginUtils;
        this.pluginSettingsFactory = pluginSettingsFactory;

        this.licenseProvider = new JWTLicenseProvider();
        try {
            // This key verifies license tokens. A failure is only logged, and the service is still
            // created.
            this.licenseProvider.setPublicKey("{\"kty\":\"RSA\",\"e\":\"AQAB\",\"n\":\"jGKuPbbCxXTh4tqUAhjEfqWaRFzRnFi-sPbdg__GAh0AiW3B-7HCashG84dFHh7Zcd8Yx1yrceHoSan70j3vqiZi5nv5NtUCHmQ9IioSEEfyRTE7tWGE0h6QUZ06fop4B5VCzEii4eVSDx07gWKdS2D-qEsxrrQbP5f4Uoaw_YrV7NbEEJXKJ8QAEFGV5BYasvUExoS7GfK4xTIiD2b6KBoLNBc6wOe3iKKeWFHv11kG66Em9bAeZdTCgqfgBt9kGH46V1IH9RkcR2B8q0UkPETWtXmBhfEEUZQgWZXNcY6KduejGSu1BgY6G0GSRbXpvZsWIqNulUESsok_dZrW3w\"}");
        } catch (CryptoException e) {
            log.error("Error setting public key", e);
        }

        this.releaseDateProvider = new JWTReleaseDateProvider();
        try {
            // Release date tokens are verified with a separate key from license tokens.
            this.releaseDateProvider.setPublicKey("{\"kty\":\"RSA\",\"e\":\"AQAB\",\"n\":\"mQXZojNQGz8Ter_VufrNebtd-TkCQafhwGncpR8fZ1tnEW7HjOaTXztsvg7J-q9KeliVFcTsBoyWNUtfURAwEG-6ZXPMC4Cfau33mOGv9bAJDfBX0nCP6aWFw7G9qzSZdPAyRGbOjsfbCXr_RcbIgtkfuPeGMYj2HOjS1z_s3GeOY3VJXeuUoVCke4S37scESQIujWwrwjKDaERfW8psX_kYE5b383qX08cR_q3YLwOg-EKRNNgFQ0YD71GUL61T6BMj_cY_a0qOwrPfvFmHmxHByL6hHJwICNFdIqAqkzKlRLGbP5jS6c1DG2U-hVp9kElLAY-XOtbN1e6vwOiE7w\"}");
        } catch (CryptoException e) {
            log.error("Error setting public key", e);
        }

        // A missing entry is loaded from the plugin settings, where setLicenseKey stores it; a
        // licence that is not stored loads as empty.
        this.encryptedLicenses = cacheManager.getCache("com.zaldaria.licenses.cache",
                pluginKey -> StringUtils.defaultString((String) getPluginSettings().get(getPluginSettingsKeyForLicence(pluginKey))), CACHE_SETTINGS);
    }

    /**
     * Get access to the global settings store for this plugin settings factory
     *
     * @return the configured plugin settings
     */
    private PluginSettings getPluginSettings() {
        return pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Get the key to store the licence under for this plugin
     *
     * @param pluginKey the plugin key
     * @return the settings key
     */
    private String getPluginSettingsKeyForLicence(String pluginKey) {
        // For example, plugin "a.b" is stored under "com.zaldaria.licenses.a.b".
        return PLUGIN_SETTINGS_PREFIX + pluginKey;
    }

    /**
     * Invalidate a plugin from the configured cache
     *
     * @param pluginKey the plugin key
     */
    @Override
    public void invalidateCache(String pluginKey) {
        log.debug("Invalidate: " + pluginKey);
        // Only the cache entry is dropped; the stored setting stays, unlike removeLicense.
        encryptedLicenses.remove(pluginKey);
    }

    /**
     * Completely remove a license from this service
     * <p>
     * Clears the global settings store and the cache
     *
     * @param pluginKey the key
     */
    @Override
    public void removeLicense(String pluginKey) {
        log.debug("Clr lic: " + pluginKey);
        getPluginSettings().remove(getPluginSettingsKeyForLicence(pluginKey));
        encryptedLicenses.remove(pluginKey);
    }

    /**
     * Set a license for a plugin in the store
     *
     * @param licenseKey the license to write
     * @return the decrypted license, or null if it could not be decrypted
     */
    @Override
    public ZaldariaLicense setLicenseKey(String licenseKey) {
        ZaldariaLicense license = null;
        try {
            // Decrypting first means an invalid key throws before anything is stored, and the
            // method returns null. The target plugin comes from the license itself, not from the
            // caller, so a license for "*" fills the wildcard slot.
            license = licenseProvider.decrypt(licenseKey);
            log.debug("Set lic: " + license);
            String pluginKey = license.getPluginKey();

            getPluginSettings().put(getPluginSettingsKeyForLicence(pluginKey), licenseKey);
            encryptedLicenses.put(pluginKey, licenseKey);
        } catch (CryptoException e) {
            log.error("Error decrypting license", e);
        }
        return license;
    }

    /**
     * Is the plugin licensed
     *
     * @return true if it is
     */
    @Override
    public boolean isLicensed() {
        ZaldariaLicense license = getLicense();
        if (license != null) {
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(license.getExpiry());
            // Subscriptions stay valid until expiry plus grace days. For example, expiry on day 10
            // with 14 grace days stays valid until day 24, at the same time of day.
            switch (license.getType()) {
                case MONTHLY:
                case ANNUAL:
                    // Add grace period
                    expiry.add(Calendar.DATE, license.getGraceDays());

                    // Return whether the end of the grace period is later than now
                    return Calendar.getInstance().before(expiry);
                case PERPETUAL:
                    // A perpetual license ignores the current time. It is valid only if the
                    // plugin's release date is before expiry, and a missing or undecryptable
                    // release date means it is not licensed.
                    Date decryptedReleaseDate = getReleaseDate();
                    if (decryptedReleaseDate == null) {
                        return false;
                    }
                    Calendar releaseDate = Calendar.getInstance();
                    releaseDate.setTime(decryptedReleaseDate);
                    return releaseDate.before(expiry);
                case EVALUATION:
                // No grace period applies to evaluation or developer licenses.
                case TIMEBOMB:
                    // Return whether the expiry is still not reached
                    return Calendar.getInstance().before(expiry);
            }
        }
        // Reached when there is no license, or its type matches none of the cases above.
        return false;
    }

    /**
     * Is this an evaluation license
     *
     * @return true if it is
     */
    @Override
    public boolean isEvaluation() {
        ZaldariaLicense license = getLicense();
        return license != null && LicenseType.EVALUATION.equals(license.getType());
    }

    /**
     * Checks whether a licence is a developer license
     *
     * @return true if it is
     */
    @Override
    public boolean isDeveloperLicensedApplication() {
        ZaldariaLicense license = getLicense();
        // A developer license is the TIMEBOMB type.
        return license != null && LicenseType.TIMEBOMB.equals(license.getType());
    }

    @Override
    public boolean isEvaluationLicensedApplication() {
        return isEvaluation();
    }

    @Override
    public Optional<LicenseError> getError() {
        // Every unlicensed state, including having no license at all, is reported as EXPIRED.
        if (!isLicensed()) {
            return Optional.of(LicenseError.EXPIRED);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public boolean isDataCenter() {
        ZaldariaLicense license = getLicense();

        if (license != null) {
            return license.isDataCentre();
        }
        return false;
    }

    @Override
    public Optional<Integer> maxUsers() {
        ZaldariaLicense license = getLicense();
        // No license yields 0 users rather than empty. A negative user count means unlimited and
        // yields empty.
        if (license == null) {
            return Optional.of(0);
        } else {
            return license.getUserCount() < 0 ? Optional.empty() : Optional.of(license.getUserCount());
        }
    }

    /**
     * Gets plugin key.
     *
     * @return the plugin key
     */
    @Override
    public String getPluginKey() {
        return licensedPluginUtils.getPluginKey();
    }

    /**
     * Get the end of maintenance
     *
     * @return always empty - no maintenance for Zaldaria licenses
     */
    @Override
    public Optional<DateTime> getMaintenanceExpiryDate() {
        return Optional.empty();
    }

    /**
     * Is the license in the Grace period
     * <p>
     * Only applicable for annual and monthly licenses
     *
     * @return true if it is
     */
    @Override
    public boolean inGracePeriod() {
        ZaldariaLicense license = getLicense();
        if (license != null && (LicenseType.ANNUAL.equals(license.getType()) || LicenseType.MONTHLY.equals(license.getType()))) {
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(license.getExpiry());

            Calendar grace = Calendar.getInstance();
            grace.setTime(license.getExpiry());
            grace.add(Calendar.DATE, license.getGraceDays());

            Calendar today = Calendar.getInstance();

            // Both bounds are strict, so exactly at expiry or at grace end returns false.
            return today.after(expiry) && today.before(grace);
        }
        return false;
    }

    /**
     * Check whether a license for the plugin exists, expired or not.
     *
     * @return true if license found
     */
    @Override
    public boolean hasLicense() {
        // Uses the same lookup as getLicense(String), so a wildcard license also counts.
        return getLicense() != null;
    }

    /**
     * Return the license for a plugin key
     * <p>
     * Falls back to the wildcard license stored under "*"
     *
     * @param pluginKey the plugin key
     * @return the license, or null if none is valid
     */
    @Override
    public ZaldariaLicense getLicense(String pluginKey) {
        log.debug("Get: " + pluginKey);
        // The exact plugin key is tried first. The "*" entry is used only when that entry is
        // missing or empty. A present entry that fails to decrypt returns null without trying the
        // wildcard.
        String pluginLicense = encryptedLicenses.get(pluginKey);
        ZaldariaLicense licence;

        try {
            if (pluginLicense != null && !pluginLicense.isEmpty()) {
                // The token is decrypted on every call; only the encrypted form is cached.
                licence = licenseProvider.decrypt(pluginLicense);
                log.debug("V0: " + licence);
                return licence;
            } else {
                pluginLicense = encryptedLicenses.get("*");
                if (pluginLicense != null && !pluginLicense.isEmpty()) {
                    licence = licenseProvider.decrypt(pluginLicense);
                    log.debug("V1: " + licence);
                    return licence;
                }
            }
        } catch (CryptoException ce) {
            // There is no valid licence
            log.debug("No valid licence", ce);
        }
        log.debug("-null-");
        return null;
    }

    /**
     * Gets the current plugins license
     *
     * @return the license
     */
    @Override
    public ZaldariaLicense getLicense() {
        log.debug("getlicense:");
        return getLicense(licensedPluginUtils.getPluginKey());
    }

    /**
     * Retrieves the Release Date from the current plugin
     *
     * @return A date representing the build time of the licensed plugin
     */
    @Override
    public Date getReleaseDate() {
        // This is the same parameter the listener uses to recognise licensed plugins. Null is
        // returned when it is absent or fails to decrypt.
        String encryptedReleaseDate = licensedPluginUtils.getPluginString("x-zaldaria-release-date");
        if (encryptedReleaseDate == null) {
            log.info("Failed to locate release date in plugin");
            return null;
        }

        try {
            return releaseDateProvider.decrypt(encryptedReleaseDate);
        } catch (CryptoException e) {
            log.info("Error decrypting release date: " + e.getMessage());
            return null;
        }
    }
}
