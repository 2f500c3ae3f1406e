/*
 * Gives a single license view over the two injected services and holds no state of its own, so
 * both services are queried anew on every call. Each answer chooses its source with hasLicense or
 * isLicensed checks in a fixed order, with Atlassian first.
 */
package com.zaldaria.licensing.dual;

import com.zaldaria.licensing.zaldaria.ZaldariaLicenseService;
import com.zaldaria.licensing.atlassian.AtlassianLicenseService;
import com.atlassian.upm.api.license.entity.LicenseError;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;

/**
 * Booleans combine both services. Single-valued answers come from the Atlassian license when one
 * is present, else from the Zaldaria one.
 */
@Named
public class DualLicenseServiceImpl implements DualLicenseService {

    private final AtlassianLicenseService atlassianLicenseService;
    private final ZaldariaLicenseService zaldariaLicenseService;

    @Inject
    public DualLicenseServiceImpl(final AtlassianLicenseService atlassianLicenseService, final ZaldariaLicenseService zaldariaLicenseService) {
        this.atlassianLicenseService = atlassianLicenseService;
        this.zaldariaLicenseService = zaldariaLicenseService;
    }

    @Override
    public boolean hasLicense() {
        return atlassianLicenseService.hasLicense() || zaldariaLicenseService.hasLicense();
    }

    @Override
    public boolean isLicensed() {
        return atlassianLicenseService.isLicensed() || zaldariaLicenseService.isLicensed();
    }

    @Override
    public boolean isEvaluation() {
        // Each side counts only when it is also valid; for example, an invalid Atlassian
        // evaluation license plus a valid non-evaluation Zaldaria license gives false.
        return atlassianLicenseService.isLicensed() && atlassianLicenseService.isEvaluation() ||
                zaldariaLicenseService.isLicensed() && zaldariaLicenseService.isEvaluation();
    }

    @Override
    public boolean isDeveloperLicensedApplication() {
        // Only the Atlassian host product license is consulted, so a Zaldaria license never makes
        // this true.
        return this.atlassianLicenseService.isDeveloperLicensedApplication();
    }

    @Override
    public boolean isEvaluationLicensedApplication() {
        // Returns the combined evaluation result above, not the host product's license type.
        return this.isEvaluation();
    }

    @Override
    public Optional<LicenseError> getError() {
        // Atlassian wins whenever it holds a raw license, even an invalid one, so its answer hides
        // the Zaldaria one.
        if (atlassianLicenseService.hasLicense()) {
            return atlassianLicenseService.getError();
        } else if (zaldariaLicenseService.hasLicense()) {
            return zaldariaLicenseService.getError();
        }
        return Optional.empty();
    }

    @Override
    public boolean isDataCenter() {
        // The Atlassian side must be valid, while the Zaldaria side only needs to be present.
        return atlassianLicenseService.isLicensed() && atlassianLicenseService.isDataCenter() ||
                zaldariaLicenseService.hasLicense() && zaldariaLicenseService.isDataCenter();
    }

    @Override
    public Optional<Integer> maxUsers() {
        // On the Atlassian side an empty result means unlimited users; when neither side has a
        // license, Optional.of(0) means no seats rather than unlimited.
        if (atlassianLicenseService.hasLicense()) {
            return atlassianLicenseService.maxUsers();
        } else if (zaldariaLicenseService.hasLicense()) {
            return zaldariaLicenseService.maxUsers();
        }
        return Optional.of(0);
    }

    @Override
    public String getPluginKey() {
        if (atlassianLicenseService.hasLicense()) {
            return atlassianLicenseService.getPluginKey();
        } else if (zaldariaLicenseService.hasLicense()) {
            return zaldariaLicenseService.getPluginKey();
        }
        // Null when neither service reports a license.
        return null;
    }

    @Override
    public Optional<DateTime> getMaintenanceExpiryDate() {
        if (atlassianLicenseService.hasLicense()) {
            return atlassianLicenseService.getMaintenanceExpiryDate();
        } else if (zaldariaLicenseService.hasLicense()) {
            return zaldariaLicenseService.getMaintenanceExpiryDate();
        }
        return Optional.empty();
    }
}
