/*
 * Collects the license state of every plugin that registers a LicensedPlugin service in the OSGi
 * framework, and resolves this bundle's own plugin key and descriptor values. getLicensedPlugins
 * reads each service by method name through java.beans.Expression, without casting to this
 * bundle's LicensedPlugin type, and copies the results into LicensedPluginBean snapshots keyed by
 * plugin key. A second pass replaces each delegating plugin's entry with its delegate's license
 * values. The as* helpers turn untyped reflective results of an unexpected type into null or
 * false.
 */
package com.zaldaria.licensing.utils;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.util.OsgiHeaderUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.beans.Expression;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LicensedPluginUtilsImpl implements LicensedPluginUtils {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final PluginAccessor pluginAccessor;


    @Inject
    public LicensedPluginUtilsImpl(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * The bundle that contains this class, so the key and headers derived from it belong to the
     * plugin packaging this code.
     */
    private Bundle getBundle() {
        return FrameworkUtil.getBundle(getClass());
    }

    private BundleContext getBundleContext() {
        return getBundle().getBundleContext();
    }

    private Plugin getPlugin() {
        return pluginAccessor.getPlugin(getPluginKey());
    }

    /**
     * Looks up a public method of target by name and argument types and invokes it; any failure
     * surfaces as an Exception that getLicensedPlugins catches per service. Primitive results
     * arrive boxed, e.g. a boolean as Boolean.
     */
    private Object call(Object target, String methodName, Object... arguments) throws Exception {
        Expression expression = new Expression(target, methodName, arguments);
        expression.execute();
        return expression.getValue();
    }

    private boolean isTrue(Object value) {
        // Only Boolean.TRUE counts; null or any other type reads as false.
        return value instanceof Boolean && ((Boolean) value);
    }

    private String asString(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    private Date asDate(Object value) {
        return (value instanceof Date) ? (Date) value : null;
    }

    /**
     * An enum constant's name, or a String as it is. Null for anything else.
     */
    private String asEnumName(Object value) {
        return (value instanceof Enum) ? ((Enum) value).name() : asString(value);
    }


    @Override
    public String getPluginKey() {
        return OsgiHeaderUtil.getPluginKey(getBundle());
    }

    @Override
    public Map<String, LicensedPlugin> getLicensedPlugins() {
        BundleContext bundleContext = getBundleContext();

        Map<String, LicensedPlugin> licensedPlugins = new HashMap<>();
        try {
        // getAllServiceReferences, unlike getServiceReferences, also returns services whose
        // interface class this bundle may not be able to use directly, which is why they are read
        // by reflection. The result is null, not an empty array, when nothing is registered.
        ServiceReference<?>[] serviceReferences = bundleContext.getAllServiceReferences(LicensedPlugin.class.getName(), null);
        if (serviceReferences != null) {
            for (ServiceReference<?> serviceReference : serviceReferences) {
                try {
                    // Can't rely on knowing how the LicensedPlugin service is implemented
                    Object licensedPluginService = bundleContext.getService(serviceReference);

                    String licensedPluginKey = asString(call(licensedPluginService, "getLicensedPluginKey"));
                    String delegatePluginKey = asString(call(licensedPluginService, "getDelegatePluginKey"));

                    boolean isZaldariaLicensed = isTrue(call(licensedPluginService, "isZaldariaLicensed"));
                    boolean inGracePeriod = isTrue(call(licensedPluginService, "inGracePeriod"));
                    boolean hasZaldariaLicense = isTrue(call(licensedPluginService, "hasZaldariaLicense"));
                    Date releaseDate = asDate(call(licensedPluginService, "getReleaseDate"));
                    Date zaldariaLicenseExpiryDate = asDate(call(licensedPluginService, "getZaldariaLicenseExpirationDate"));

                    boolean isAtlassianLicensed = isTrue(call(licensedPluginService, "isAtlassianLicensed"));
                    boolean isEvaluation = isTrue(call(licensedPluginService, "isEvaluation"));

                    String error = asEnumName(call(licensedPluginService, "getError"));

                    // A later service reporting the same plugin key overwrites the earlier entry.
                    licensedPlugins.put(licensedPluginKey, new LicensedPluginBean(licensedPluginKey, delegatePluginKey, isZaldariaLicensed, inGracePeriod, hasZaldariaLicense,
                            releaseDate, zaldariaLicenseExpiryDate, isAtlassianLicensed, isEvaluation, error));

                } catch (Exception e) {
                    // A failure in any one call drops only that plugin; the loop goes on with the
                    // rest.
                    log.error("Error retrieving LicensedPlugin", e);
                }
                // Placed outside the inner try so that the service is released after a failed read
                // as well.
                bundleContext.ungetService(serviceReference);
            }
        }

        } catch (InvalidSyntaxException e) {
            log.error("Error requesting LicensedPlugin services", e);
        }

        // Plugins with a delegate take over the license of their delegate plugin
        for (LicensedPlugin licensedPlugin : licensedPlugins.values()) {
            // isNotEmpty treats both a null and an empty key as no delegate.
            if (StringUtils.isNotEmpty(licensedPlugin.getDelegatePluginKey())) {
                LicensedPlugin delegateLicensePlugin = licensedPlugins.get(licensedPlugin.getDelegatePluginKey());
                if (delegateLicensePlugin != null) {
                    // For example, plugin a delegating to b gets b's license values under key a,
                    // while a delegate absent from the map leaves the plugin's own values.
                    // Replacing the value of an existing key does not structurally change the
                    // HashMap, so the iteration over its values continues.
                    licensedPlugins.put(licensedPlugin.getLicensedPluginKey(),
                        new LicensedPluginBean(delegateLicensePlugin, licensedPlugin.getLicensedPluginKey(), licensedPlugin.getDelegatePluginKey()));
                }
            }
        }


        return licensedPlugins;
    }


    @Override
    public String getPluginString(String key) {
        // Descriptor parameters are checked first, and a bundle manifest header of the same name
        // is the fallback; the result is null when neither has the key.
        String string = getPlugin().getPluginInformation().getParameters().get(key);
        if (string == null) {
            string = getBundle().getHeaders().get(key);
        }
        return string;
    }


}
