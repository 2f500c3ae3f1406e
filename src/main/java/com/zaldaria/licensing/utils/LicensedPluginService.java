/*
 * Answers LicensedPlugin queries for the plugin bundle it runs in by forwarding every call to the
 * Zaldaria, Atlassian and delegating license services. It holds no license state of its own, so
 * each call queries them again. It is exported as an OSGi service, which lets
 * LicensedPluginUtilsImpl in any bundle find and read it. hasZaldariaLicense chooses the source
 * for the combined answers: with a Zaldaria license, valid or not, isEvaluation and getError come
 * from the Zaldaria service, and without one they come from the Atlassian service.
 */
package com.zaldaria.licensing.utils;

import com.zaldaria.licensing.zaldaria.ZaldariaLicenseService;
import com.zaldaria.licensing.atlassian.AtlassianLicenseService;
import com.zaldaria.licensing.delegated.DelegatingLicenseService;
import com.zaldaria.licensing.license.ZaldariaLicense;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.entity.LicenseError;

import java.util.Date;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class LicensedPluginService implements LicensedPlugin {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final LicensedPluginUtils licensedPluginUtils;
    private final ZaldariaLicenseService zaldariaLicenseService;
    private final AtlassianLicenseService atlassianLicenseService;
    private final DelegatingLicenseService delegatingLicenseService;

    @Inject
    public LicensedPluginService(LicensedPluginUtils licensedPluginUtils, ZaldariaLicenseService zaldariaLicenseService, AtlassianLicenseService atlassianLicenseService, DelegatingLicenseService delegatingLicenseService) {
        this.licensedPluginUtils = licensedPluginUtils;
        this.zaldariaLicenseService = zaldariaLicenseService;
        this.atlassianLicenseService = atlassianLicenseService;
        this.delegatingLicenseService = delegatingLicenseService;
    }

    @Override
    public String getLicensedPluginKey() {
        // The key comes from the bundle holding this code, not from any license.
        return licensedPluginUtils.getPluginKey();
    }

    @Override
    public String getDelegatePluginKey() {
        // Empty or null when this plugin has no delegate; LicensedPluginUtilsImpl then keeps this
        // plugin's own license values.
        return delegatingLicenseService.getDelegatePluginKey();
    }

    @Override
    public boolean isZaldariaLicensed() {
        return zaldariaLicenseService.isLicensed();
    }

    @Override
    public boolean inGracePeriod() {
        return zaldariaLicenseService.inGracePeriod();
    }

    @Override
    public boolean hasZaldariaLicense() {
        return zaldariaLicenseService.hasLicense();
    }

    @Override
    public boolean isAtlassianLicensed() {
        return atlassianLicenseService.isLicensed();
    }

    @Override
    public Date getReleaseDate() {
        return zaldariaLicenseService.getReleaseDate();
    }

    @Override
    public Date getZaldariaLicenseExpirationDate() {
        ZaldariaLicense license = zaldariaLicenseService.getLicense();
        // Null when there is no Zaldaria license.
        return license == null ? null : license.getExpiry();
    }


    @Override
    public boolean isEvaluation() {
        // An Zaldaria license, valid or not, decides evaluation status. The Atlassian license is
        // consulted only when none exists.
        if (hasZaldariaLicense()) {
            return zaldariaLicenseService.isEvaluation();
        }
        return atlassianLicenseService.isEvaluation();
    }

    @Override
    public String getError() {
        // Starts empty so that, with neither a Zaldaria nor an Atlassian license, the result is
        // null.
        Optional<LicenseError> opt = Optional.empty();
        // An Zaldaria license's error takes precedence. Without one, an Atlassian error is
        // reported when there is an Atlassian license, valid or not.
        if (hasZaldariaLicense()) {
            opt = zaldariaLicenseService.getError();
        } else if (atlassianLicenseService.hasLicense()) {
            opt = atlassianLicenseService.getError();
        }
        // The error is returned as its toString text, so a reflective reader receives a String,
        // which asEnumName passes through unchanged; an empty Optional gives null.
        return opt.map(LicenseError::toString).orElse(null);
    }

}
