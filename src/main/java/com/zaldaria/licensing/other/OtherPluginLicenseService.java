/*
 * Answers, for a plugin key, whether another plugin is licensed or in evaluation.
 */
package com.zaldaria.licensing.other;

public interface OtherPluginLicenseService {
    boolean isLicensed(String pluginKey);
    boolean isEvaluation(String pluginKey);
}
