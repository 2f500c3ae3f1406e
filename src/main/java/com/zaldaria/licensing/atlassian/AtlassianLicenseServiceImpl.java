/*
 * Reads this plugin's license from the plugin license manager service found through OSGi, and
 * reads the host product's license type and user count through SAL's LicenseHandler. Each public
 * plugin-license query fetches the license anew through getPluginLicense. It invokes an accessor
 * on it by name through call, unwraps option-like results with getOption, and narrows the value
 * with a small helper such as bool, string or dateTime. Apart from the injected properties and
 * handler, no state is kept between calls. Missing services, missing methods, wrong types and
 * thrown exceptions are logged or collapse into null, false or an empty Optional rather than
 * propagating.
 */
package com.zaldaria.licensing.atlassian;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.api.license.entity.LicenseError;

import java.beans.Expression;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AtlassianLicenseServiceImpl implements AtlassianLicenseService {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final ApplicationProperties applicationProperties;
    private final LicenseHandler licenseHandler;

    @Inject
    public AtlassianLicenseServiceImpl(@ComponentImport final ApplicationProperties applicationProperties,
                                       @ComponentImport final LicenseHandler licenseHandler) {
        this.applicationProperties = applicationProperties;
        this.licenseHandler = licenseHandler;
    }

    /**
     * The bundle context is resolved again on every call, from the bundle that loaded this class;
     * it is used both to look up the service and to release it.
     */
    private BundleContext getBundleContext() {
        return FrameworkUtil.getBundle(this.getClass()).getBundleContext();
    }

    @Override
    public boolean isDeveloperLicensedApplication() {
        // Reads the host product's license type through SAL, not the plugin license; the
        // comparison ignores case, and missing details give "" and so false.
        return ("developer".equalsIgnoreCase(getLicenseTypeName()));
    }

    @Override
    public boolean isEvaluationLicensedApplication() {
        return ("evaluation".equalsIgnoreCase(getLicenseTypeName()));
    }

    @Override
    public Optional<LicenseError> getError() {
        // err starts as "" so the log line in the catch below always has a value, even when the
        // failure comes before the name is read.
        String err = "";
        try {
            // The result is an option that is unwrapped, and then the enum's name() is read, so
            // LicenseError is matched by constant name; a name with no matching constant gives
            // empty instead of throwing.
            var option = this.call(this.getPluginLicense(), "getError");
            err = this.enumName(this.getOption(option));
            if (err != null && !err.isEmpty()) {
                try {
                    return Optional.of(LicenseError.valueOf(err));
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
            }
        } catch (final Exception ex) {
            log.error("No LicenseError: " + err);
        }
        return Optional.empty();
    }

    @Override
    public boolean isDataCenter() {
        // When the license or the method is missing, call returns null and bool turns that into
        // false.
        return bool(call(this.getPluginLicense(), "isDataCenter"));
    }

    @Override
    public boolean hasLicense() {
        // A license counts as present only when the raw license text is a non-empty String; null,
        // a non-String value or "" all give false.
        return Optional.ofNullable(string(call(this.getPluginLicense(), "getRawLicense")))
                .filter(s -> !s.isEmpty())
                .isPresent();
    }

    @Override
    public boolean isLicensed() {
        // isLicensed maps to the license's isValid, so a license that is present but invalid gives
        // false.
        return bool(call(this.getPluginLicense(), "isValid"));
    }

    @Override
    public boolean isEvaluation() {
        return bool(call(this.getPluginLicense(), "isEvaluation"));
    }

    private Map<String, Object> getPluginLicenseMap() {
        final Map<String, Object> pluginLicenseMap = new HashMap<>();
        final Object pluginLicense = this.getPluginLicense();
        this.putToMap(pluginLicenseMap, "creationDate", this.dateTime(this.call(pluginLicense, "getCreationDate")));
        this.putToMap(pluginLicenseMap, "description", this.string(this.call(pluginLicense, "getDescription")));
        this.putToMap(pluginLicenseMap, "error", this.enumName(this.getOption(this.call(pluginLicense, "getError"))));
        this.putToMap(pluginLicenseMap, "expiryDate", this.dateTime(this.getOption(this.call(pluginLicense, "getExpiryDate"))));
        this.putToMap(pluginLicenseMap, "licenseType", this.enumName(this.call(pluginLicense, "getLicenseType")));
        this.putToMap(pluginLicenseMap, "licenseVersion", this.integer(this.getOption(this.call(pluginLicense, "getLicenseVersion"))));
        this.putToMap(pluginLicenseMap, "maintenanceExpiryDate", this.dateTime(this.getOption(this.call(pluginLicense, "getMaintenanceExpiryDate"))));
        this.putToMap(pluginLicenseMap, "maxUsers", this.integer(this.getOption(this.call(pluginLicense,"getMaximumNumberOfUsers"))));
        this.putToMap(pluginLicenseMap, "organization", this.organization(this.call(pluginLicense, "getOrganization")));
        this.putToMap(pluginLicenseMap, "partner", this.organization(this.call(pluginLicense, "getPartner")));
        this.putToMap(pluginLicenseMap, "pluginName", this.string(this.call(pluginLicense, "getPluginName")));
        this.putToMap(pluginLicenseMap, "purchaseDate", this.dateTime(this.call(pluginLicense, "getPurchaseDate")));
        this.putToMap(pluginLicenseMap, "rawLicense", this.string(this.call(pluginLicense, "getRawLicense")));
        this.putToMap(pluginLicenseMap, "serverId", this.string(this.call(pluginLicense, "getServerId")));
        this.putToMap(pluginLicenseMap, "SEN", this.string(this.getOption(this.call(pluginLicense, "getSupportEntitlementNumber"))));
        this.putToMap(pluginLicenseMap, "timeBeforeExpiry", this.period(this.getOption(this.call(pluginLicense, "getTimeBeforeExpiry"))));
        this.putToMap(pluginLicenseMap, "timeBeforeMaintenanceExpiry", this.period(this.getOption(this.call(pluginLicense, "getTimeBeforeMaintenanceExpiry"))));
        this.putToMap(pluginLicenseMap, "isEvaluation", this.bool(this.call(pluginLicense, "isEvaluation")));
        this.putToMap(pluginLicenseMap, "isMaintenanceExpired", this.bool(this.call(pluginLicense, "isMaintenanceExpired")));
        this.putToMap(pluginLicenseMap, "isSubscription", this.bool(this.call(pluginLicense, "isSubscription")));
        this.putToMap(pluginLicenseMap, "isUnlimitedNumberOfUsers", this.bool(this.call(pluginLicense, "isUnlimitedNumberOfUsers")));
        this.putToMap(pluginLicenseMap, "isValid", this.bool(this.call(pluginLicense, "isValid")));
        return pluginLicenseMap;
    }

    private void putToMap(final Map<String, Object> map, final String key, Object v) {
        if (v == null) {
            v = "null";
        }
        map.put(key, v);
    }

    private String getLicenseTypeName() {
        // getPlatformId selects the host product's license; details can be null when that product
        // has no license, and the type name is then treated as "".
        final SingleProductLicenseDetailsView details = this.licenseHandler.getProductLicenseDetails(this.applicationProperties.getPlatformId());
        if (details == null) {
            return "";
        }
        return details.getLicenseTypeName();
    }

    @Override
    public Optional<Integer> maxUsers() {
        // Example: no details gives Optional.of(0), an unlimited license gives empty, and a
        // 25-user license gives Optional.of(25), so empty means unlimited rather than unknown.
        final SingleProductLicenseDetailsView details = this.licenseHandler.getProductLicenseDetails(this.applicationProperties.getPlatformId());
        if (details == null) {
            return Optional.of(0);
        }

        return details.isUnlimitedNumberOfUsers()
                ? Optional.empty()
                : Optional.of(details.getNumberOfUsers());
    }

    @Override
    public String getPluginKey() {
        // string yields null when the license is absent or the key is not a String.
        return this.string(this.call(this.getPluginLicense(), "getPluginKey"));
    }

    @Override
    public Optional<DateTime> getMaintenanceExpiryDate() {
        // The expiry comes wrapped in an option; it is unwrapped and kept only if it is a Joda
        // DateTime, and otherwise the result is empty.
        return Optional.ofNullable(this.dateTime(this.getOption(this.call(this.getPluginLicense(), "getMaintenanceExpiryDate"))));
    }

    private Object getPluginLicense() {
        // looks up the UPM PluginLicenseManager service by name and reads its license reflectively
        final ServiceReference serviceReference = this.getBundleContext().getServiceReference("com.atlassian.upm.api.license.PluginLicenseManager");
        if (serviceReference == null) {
            return false;
        }
        Object pluginLicense = null;
        try {
            // getService is paired with the ungetService in the finally block, which runs even if
            // the lookup or the license read throws, so the service use is always released.
            final Object pluginLicenseManager = getBundleContext().getService(serviceReference);
            if (pluginLicenseManager != null) {
                // getLicense returns an option; unwrapping it gives the license object, or null
                // when no license is installed.
                final Object optionLicense = call(pluginLicenseManager, "getLicense");
                pluginLicense = this.getOption(optionLicense);
            }
        } finally {
            getBundleContext().ungetService(serviceReference);
        }
        return pluginLicense;
    }

    /**
     * Each call builds a java.beans.Expression, which at run time finds a public method by name
     * and argument types on the target's class and invokes it; primitive results come back boxed,
     * so isValid returning true yields Boolean.TRUE. A null target returns null without logging.
     * Any exception is logged with the method name and also yields null, so callers never see an
     * exception from here.
     */
    private Object call(final Object target, final String methodName, final Object... arguments) {
        if (target != null) {
            try {
                final Expression expression = new Expression(target, methodName, arguments);
                expression.execute();
                return expression.getValue();
            } catch (final Exception e) {
                log.error("Failed to call license method: " + methodName, e);
            }
        }
        return null;
    }

    private boolean bool(final Object value) {
        // Only Boolean.TRUE gives true; null, Boolean.FALSE and non-Boolean values all give false.
        return value instanceof Boolean && Boolean.TRUE.equals(value);
    }

    /**
     * Each of these narrowing helpers returns the value only when it has the expected type, and
     * returns null otherwise, including for null.
     */
    private Integer integer(final Object value) {
        return value instanceof Integer ? (Integer) value : null;
    }

    private String string(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * name() is invoked reflectively, so any object with a public name() method works; a null
     * value or a non-String result gives null.
     */
    private String enumName(final Object value) {
        if (value == null) {
            return null;
        }
        return string(call(value, "name"));
    }

    private DateTime dateTime(final Object value) {
        return value instanceof DateTime ? (DateTime) value : null;
    }

    /**
     * No null check is needed here, because call returns null for a null target and string passes
     * that null through.
     */
    private String organization(final Object value) {
        return string(call(value, "getName"));
    }

    private Period period(final Object value) {
        return value instanceof Period ? (Period) value : null;
    }

    private Object getOption(final Object option) {
        // unwraps an Option-like object reflectively via isDefined/get
        if (option != null && bool(call(option, "isDefined"))) {
            return call(option, "get");
        }
        return null;
    }

}
