package com.zaldaria.licensing.utils;

import java.util.Map;

/**
 * Access to this plugin's own key and descriptor strings, and a snapshot of every registered
 * LicensedPlugin service.
 */
public interface LicensedPluginUtils {

    /**
     * Gives the plugin key os this (licensed) plugin
     *
     * @return the plugin key
     */
    String getPluginKey();

    /**
     * Returns the plugin properties string for this plugin
     *
     * @param key the property name
     * @return the property string
     */
    String getPluginString(String key);

    /**
     * Retrieve a map of the licenses across all the plugins
     *
     * @return a map of the license across all the plugins
     */
    Map<String, LicensedPlugin> getLicensedPlugins();


}
