package com.zaldaria.licensing.zaldaria;

import com.zaldaria.licensing.servlet.DynamicComponentInstaller;
import com.zaldaria.licensing.utils.LicensedPluginUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.plugin.event.events.PluginUpgradingEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listen to the lifecycle events that may mean that dynamic components should be installed, updated or uninstalled
 */
@Named
@ExportAsService
public class ZaldariaLicenseListener implements LifecycleAware, InitializingBean, DisposableBean {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final LicensedPluginUtils licensedPluginUtils;
    private final DynamicComponentInstaller dynamicComponentInstaller;
    private final PluginEventManager pluginEventManager;

    /**
     * Every handler acts only while this is true, and it starts out true.
     */
    private boolean started = true;

    @Inject
    public ZaldariaLicenseListener(
            final LicensedPluginUtils licensedPluginUtils,
            DynamicComponentInstaller dynamicComponentInstaller,
            @ComponentImport final PluginEventManager pluginEventManager
    ) {
        this.licensedPluginUtils = licensedPluginUtils;
        this.dynamicComponentInstaller = dynamicComponentInstaller;
        this.pluginEventManager = pluginEventManager;
    }

    @Override
    public void onStart() {
        // Registering with the plugin event manager is what routes the annotated handlers below.
        pluginEventManager.register(this);
    }

    @Override
    public void onStop() {
        pluginEventManager.unregister(this);
    }

    @Override
    public void destroy() throws Exception {
        // Spring disposal unregisters through the same path as the SAL stop callback.
        onStop();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registering here means events arrive as soon as Spring builds the bean, without waiting
        // for the SAL start callback.
        onStart();
    }

    /**
     * A check to see whether the plugin event is for our plugin
     *
     * @param event the event to check
     * @return true if it is for our plugin
     */
    private boolean isMyPluginEvent(PluginEvent event) {
        // Matches against the key from LicensedPluginUtils; the event's own plugin key is the
        // receiver of equals.
        return event.getPlugin().getKey().equals(licensedPluginUtils.getPluginKey());
    }

    /**
     * Check whether this is a licensed plugin event
     *
     * @param event the event to check
     * @return true if the plugin carries a release date parameter
     */
    private boolean isLicensedPluginEvent(PluginEvent event) {
        // A plugin counts as licensed if it has this parameter at all, whatever its value. It is
        // the same parameter that getReleaseDate decrypts.
        return event.getPlugin().getPluginInformation().getParameters().containsKey("x-zaldaria-release-date");
    }

    /**
     * Install the depending components for this plugin event
     *
     * @param event the event for this plugin
     */
    private void addComponents(PluginEvent event) {
        // Enable and upgrade events install components only for this plugin; other plugins are
        // ignored.
        if (started && isMyPluginEvent(event)) {
            dynamicComponentInstaller.installComponents();
        }
    }

    /**
     * Either update our components or an zaldaria plugin's components
     *
     * @param event the event causing the update
     */
    private void updateComponents(PluginEvent event) {
        // When this plugin is disabled, uninstalled or upgraded, its components are removed. The
        // same events for another licensed plugin install them instead. Unrelated plugins are
        // ignored.
        if (started) {
            if (isMyPluginEvent(event)) {
                dynamicComponentInstaller.uninstallComponents();
            } else if (isLicensedPluginEvent(event)) {
                dynamicComponentInstaller.installComponents();
            }
        }
    }

    /**
     * Both annotations are present so either event system can find the handler.
     */
    @EventListener
    @PluginEventListener
    public void onPluginEnabledEvent(PluginEnabledEvent event) {
        addComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginUpgradedEvent(PluginUpgradedEvent event) {
        addComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginUninstallingEvent(PluginUninstallingEvent event) {
        updateComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
        updateComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginDisablingEvent(PluginDisablingEvent event) {
        updateComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginDisabledEvent(PluginDisabledEvent event) {
        updateComponents(event);
    }

    @EventListener
    @PluginEventListener
    public void onPluginUpgradingEvent(PluginUpgradingEvent event) {
        updateComponents(event);
    }
}
