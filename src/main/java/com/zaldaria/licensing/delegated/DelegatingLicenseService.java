/*
 * Contract for this plugin's license checks and for its delegate plugin key.
 */
package com.zaldaria.licensing.delegated;

public interface DelegatingLicenseService {
    /**
     * This name is passed to the plugin-string lookup to read the delegate plugin key.
     */
    final public static String DELEGATE_PLUGIN_KEY = "x-zaldaria-delegate-license";
    boolean isLicensed();

    boolean isEvaluation();

    String getDelegatePluginKey();
}
