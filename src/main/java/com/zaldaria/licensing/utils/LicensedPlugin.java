package com.zaldaria.licensing.utils;

import java.util.Date;

/**
 * License state of one plugin, with Zaldaria and Atlassian licensing combined.
 * LicensedPluginUtilsImpl reads other bundles' instances by method name through reflection.
 * Renaming a method here, or changing its return type, makes those readers see null or false
 * rather than fail. getError is read there as a String, or as an enum constant's name.
 */
public interface LicensedPlugin {

    /**
     * Returns the key of this licensed plugin
     *
     * @return this plugin's key
     */
    String getLicensedPluginKey();

    /**
     * Returns the delegate plugin key. That is the plugin which license this plugin depends on. Returns empty or null if none.
     *
     * @return the delegate plugin key
     */
    String getDelegatePluginKey();

    /**
     * Returns true is license is (through delegation of it's primary) an zaldaria license and false otherwise (does not imply an invalid license)
     * @return if license is Zaldaria license
     */
    boolean isZaldariaLicensed();

    /**
     * Returns true if the license is an Zaldaria license within it's grace period
     * @return if license is in its grace period
     */
    boolean inGracePeriod();

    /**
     * Returns true if the there is a license, valid or not. False otherwise
     * @return if there is an Zaldaria license
     */
    boolean hasZaldariaLicense();

    /**
     * Returns the release date for this plugin. Used for Zaldaria license purposes only.
     * @return the release date or null if none
     */
    Date getReleaseDate();

    /**
     * Returns expiration of Zaldaria license date. Returns null if no license.
     * @return the expiration of the Zaldaria license date.
     */
    Date getZaldariaLicenseExpirationDate();

    /**
     *  Returns if we have a valid Atlassian product/start/edu license
     *
     * @return whether Atlassian (product/start/edu) license valid
     */
    boolean isAtlassianLicensed();

    /**
     * Returns if license is a current evaluation license. Combines all license types together. Therefore evaluation supersedes expiration of any kind.
     * @return if the license is in evaluation mode
     */
    boolean isEvaluation();

    /**
     * Returns a string with the error for an invalid license. Combines all license types. Only one ever displayed. In order of precedence.
     * @return the error to display
     */
    String getError();

}
