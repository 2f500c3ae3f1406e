package com.zaldaria.licensing.zaldaria;

import com.zaldaria.licensing.CommonLicensingService;
import com.zaldaria.licensing.license.ZaldariaLicense;

import java.util.Date;

/**
 * Licensing service interface
 */
public interface ZaldariaLicenseService extends CommonLicensingService {
    /**
     * Force remove plugin's from the licensing cache
     *
     * @param key The plugin key (as per license "plugin" field)
     */
    void invalidateCache(String key);

    /**
     * Completely remove a license
     *
     * @param key The plugin key (as per license "plugin" field)
     */
    void removeLicense(String key);

    /**
     * Sets the license key
     *
     * @param encryptedLicense The license key
     * @return The parsed license
     */
    ZaldariaLicense setLicenseKey(String encryptedLicense);

    /**
     * Returns the license object for a given plugin key
     *
     * @param key The plugin key
     * @return The license object
     */
    ZaldariaLicense getLicense(String key);

    /**
     * Returns the license object for this plugin
     *
     * @return The license
     */
    ZaldariaLicense getLicense();

    /**
     * Is the license expired but still in the grace period.
     * <p>
     * Grace period is only applicable for subscription based licenses.
     *
     * @return true if `now` is after expiry but before grace end.
     *
     */
    boolean inGracePeriod();

    /**
     * Checks whether a license for the plugin exists.
     * <p>
     * An expired license also counts.
     *
     * @return true if license found
     */
    @Override
    boolean hasLicense();

    /**
     * Retrieve the Release Date from the current plugin
     *
     * @return A date representing the build time of the licensed plugin
     */
    Date getReleaseDate();
}
