/*
 * Answers license questions about other plugins by looking up their key in the map of licensed
 * plugins that LicensedPluginUtils returns.
 */
package com.zaldaria.licensing.other;

import com.zaldaria.licensing.utils.LicensedPlugin;
import com.zaldaria.licensing.utils.LicensedPluginUtils;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class OtherPluginLicenseServiceImpl implements OtherPluginLicenseService {

    private final LicensedPluginUtils licensedPluginUtils;

    @Inject
    public OtherPluginLicenseServiceImpl(LicensedPluginUtils licensedPluginUtils) {
        this.licensedPluginUtils = licensedPluginUtils;
    }

    /**
     * The map is fetched again on every lookup, so answers follow its current contents; a key
     * absent from the map gives null, which both checks below treat as false.
     */
    private LicensedPlugin getLicensedPlugin(String pluginKey) {
        return licensedPluginUtils.getLicensedPlugins().get(pluginKey);
    }

    @Override
    public boolean isLicensed(String pluginKey) {
        LicensedPlugin licensedPlugin = getLicensedPlugin(pluginKey);
        // Either license source is enough: the plugin counts as licensed with a Zaldaria or an
        // Atlassian license.
        return licensedPlugin!=null && (licensedPlugin.isZaldariaLicensed() || licensedPlugin.isAtlassianLicensed());
    }

    @Override
    public boolean isEvaluation(String pluginKey) {
        LicensedPlugin licensedPlugin = getLicensedPlugin(pluginKey);
        return licensedPlugin!=null && licensedPlugin.isEvaluation();
    }

}
