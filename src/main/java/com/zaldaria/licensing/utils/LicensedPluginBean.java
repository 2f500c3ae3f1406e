/*
 * Holds a fixed snapshot of one plugin's license state: every field is final and set once by a
 * constructor, and each getter returns its field unchanged. One constructor takes each value
 * directly, as LicensedPluginUtilsImpl does after reading another bundle's service by reflection.
 * The other copies all license values from an existing LicensedPlugin but takes the two keys from
 * its arguments, which is how a delegating plugin is given its delegate's license. Date fields
 * keep the references passed in, so the getters hand back those same objects.
 */
package com.zaldaria.licensing.utils;

import java.util.Date;

public class LicensedPluginBean implements LicensedPlugin {

    private final String licensedPluginKey;
    private final String delegatedPluginKey;
    private final boolean isZaldariaLicensed;
    private final boolean inGracePeriod;
    private final boolean hasZaldariaLicense;
    private final Date releaseDate;
    private final Date zaldariaLicenseExpiryDate;
    private final boolean isAtlassianLicensed;
    private final boolean isEvaluation;
    /**
     * Error text already reduced to a String, or null when no error was reported.
     */
    private final String error;

    public LicensedPluginBean(String licensedPluginKey, String delegatedPluginKey, boolean isZaldariaLicensed, boolean inGracePeriod, boolean hasZaldariaLicense, Date releaseDate, Date zaldariaLicenseExpiryDate, boolean isAtlassianLicensed, boolean isEvaluation, String error) {
        this.licensedPluginKey = licensedPluginKey;
        this.delegatedPluginKey = delegatedPluginKey;
        this.isZaldariaLicensed = isZaldariaLicensed;
        this.inGracePeriod = inGracePeriod;
        this.hasZaldariaLicense = hasZaldariaLicense;
        this.releaseDate = releaseDate;
        this.zaldariaLicenseExpiryDate = zaldariaLicenseExpiryDate;
        this.isAtlassianLicensed = isAtlassianLicensed;
        this.isEvaluation = isEvaluation;
        this.error = error;

    }

    /**
     * Reads each license getter of the source once, here, so later changes in a live source are
     * not seen. Only the keys differ: copying the bean for plugin b with keys a and b yields b's
     * license values reported under key a, delegating to b.
     */
    public LicensedPluginBean(LicensedPlugin licensedPluginBean, String licensedPluginKey, String delegatedPluginKey) {
        this.licensedPluginKey = licensedPluginKey;
        this.delegatedPluginKey = delegatedPluginKey;
        this.isZaldariaLicensed = licensedPluginBean.isZaldariaLicensed();
        this.inGracePeriod = licensedPluginBean.inGracePeriod();
        this.hasZaldariaLicense = licensedPluginBean.hasZaldariaLicense();
        this.releaseDate = licensedPluginBean.getReleaseDate();
        this.zaldariaLicenseExpiryDate = licensedPluginBean.getZaldariaLicenseExpirationDate();
        this.isAtlassianLicensed = licensedPluginBean.isAtlassianLicensed();
        this.isEvaluation = licensedPluginBean.isEvaluation();
        this.error = licensedPluginBean.getError();
    }

    @Override
    public String getLicensedPluginKey() {
        return licensedPluginKey;
    }

    @Override
    public String getDelegatePluginKey() {
        return delegatedPluginKey;
    }

    @Override
    public boolean isZaldariaLicensed() {
        return isZaldariaLicensed;
    }

    @Override
    public Date getReleaseDate() {
        return releaseDate;
    }

    @Override
    public Date getZaldariaLicenseExpirationDate() {
        return zaldariaLicenseExpiryDate;
    }

    @Override
    public boolean isAtlassianLicensed() {
        return isAtlassianLicensed;
    }

    @Override
    public boolean inGracePeriod() {
        return inGracePeriod;
    }

    @Override
    public boolean hasZaldariaLicense() {
        return hasZaldariaLicense;
    }

    @Override
    public boolean isEvaluation() {
        return isEvaluation;
    }

    @Override
    public String getError() {
        return error;
    }

}
