/*
 * Immutable holder for the fields of one verified license, filled once through the constructor and
 * read through plain getters, with toString printing every field.
 */
package com.zaldaria.licensing.license;

import java.util.Date;

/**
 * A decrypted Zaldaria license. The plugin key is "*" for a license that covers every plugin.
 */
public class ZaldariaLicense {

    private final String pluginKey;
    private final LicenseType type;
    /**
     * Taken from the token's exp claim; the class never compares it with the current time, so an
     * expired license is built and returned like any other.
     */
    private final Date expiry;
    /**
     * Read from the graceDays claim without any range check, so any int is stored as given.
     */
    private final int graceDays;
    private final int userCount;
    private final boolean dataCentre;

    public ZaldariaLicense(String pluginKey, LicenseType type, Date expiry, int graceDays, int userCount, boolean dataCentre) {
        this.pluginKey = pluginKey;
        this.type = type;
        this.expiry = expiry;
        this.graceDays = graceDays;
        this.userCount = userCount;
        this.dataCentre = dataCentre;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public LicenseType getType() {
        return type;
    }

    public Date getExpiry() {
        return expiry;
    }

    public int getGraceDays() {
        return graceDays;
    }

    /**
     * @return the number of users, negative when unlimited
     */
    public int getUserCount() {
        return userCount;
    }

    public boolean isDataCentre() {
        return dataCentre;
    }

    @Override
    public String toString() {
        return "ZaldariaLicense{pluginKey=" + pluginKey + ", type=" + type + ", expiry=" + expiry
                + ", graceDays=" + graceDays + ", userCount=" + userCount + ", dataCentre=" + dataCentre + "}";
    }
}
