/*
 * Answers license checks by looking up this plugin's own key in the map of licensed plugins from
 * LicensedPluginUtils, and reads the delegate plugin key as a plugin string. A plugin missing from
 * that map makes every check false.
 */
package com.zaldaria.licensing.delegated;

import com.zaldaria.licensing.utils.LicensedPlugin;
import com.zaldaria.licensing.utils.LicensedPluginUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class DelegatingLicenseServiceImpl implements DelegatingLicenseService {
    
    private final LicensedPluginUtils licensedPluginUtils;
    private String delegatePluginKey;

    @Inject
    public DelegatingLicenseServiceImpl(final LicensedPluginUtils licensedPluginUtils) {
        this.licensedPluginUtils = licensedPluginUtils;
    }

    /**
     * The map is fetched again on each check, so the answer follows its current content; the
     * result is null when this plugin's key is absent.
     */
    private LicensedPlugin getLicensedPlugin() {
        final Map<String, LicensedPlugin> licensedPlugins = this.licensedPluginUtils.getLicensedPlugins();
        if (licensedPlugins.containsKey(this.licensedPluginUtils.getPluginKey())) {
            return licensedPlugins.get(this.licensedPluginUtils.getPluginKey());
        }
        return null;
    }

    @Override
    public boolean isLicensed() {
        final LicensedPlugin licensedPlugin = this.getLicensedPlugin();
        // Either an Zaldaria or an Atlassian license is enough.
        return licensedPlugin != null && (licensedPlugin.isZaldariaLicensed() || licensedPlugin.isAtlassianLicensed());
    }

    @Override
    public boolean isEvaluation() {
        final LicensedPlugin licensedPlugin = this.getLicensedPlugin();
        // The evaluation flag is read on its own, without also requiring the plugin to be
        // licensed.
        return licensedPlugin != null && licensedPlugin.isEvaluation();
    }

    @Override
    public String getDelegatePluginKey() {
        // The key is cached only once the lookup returns non-null; a null result is looked up
        // again on the next call.
        if (this.delegatePluginKey == null) {
            this.delegatePluginKey = this.licensedPluginUtils.getPluginString(DELEGATE_PLUGIN_KEY);
        }
        return this.delegatePluginKey;
    }
}
