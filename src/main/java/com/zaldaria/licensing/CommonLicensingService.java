package com.zaldaria.licensing;

import com.atlassian.upm.api.license.entity.LicenseError;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Licensing queries shared by the service implementations, answered for the plugin on this node.
 * Optional results stand in for null: an empty error means no license problem, empty max users
 * means unlimited, and an empty maintenance date means none applies.
 */
public interface CommonLicensingService {
    /**
     * Check whether there is a license for the plugin on this node.
     *
     * @return true if a license exists
     */
    boolean hasLicense();

    /**
     * Check whether there is a valid license for the plugin on this node. Valid means not expired
     * or within the grace period for the state.
     *
     * @return true if valid
     */
    boolean isLicensed();

    /**
     * Check whether the current license is an evaluation or not
     *
     * @return true if it is an evaluation
     */
    boolean isEvaluation();

    /**
     * Is this a developer license?
     *
     * @return true if it is
     */
    boolean isDeveloperLicensedApplication();

    /**
     * Is this an evaluation license?
     *
     * @return true if it is
     */
    boolean isEvaluationLicensedApplication();

    /**
     * Retrieve the error associated with the license. If there is none this will be empty
     *
     * @return an optional licence error
     */
    Optional<LicenseError> getError();

    /**
     * Check whether the license is for Data Center
     *
     * @return true if it is Data Centre
     */
    boolean isDataCenter();

    /**
     * Get the maximum number of users.
     *
     * @return Optional of max users. Empty if unlimited.
     */
    Optional<Integer> maxUsers();

    /**
     * Unified retrieval of the plugin key
     *
     * @return the plugin key
     */
    String getPluginKey();

    /**
     * Get the maintenance expiry date. This is the date after which you can't get any more updates.
     *
     * @return an optional date
     */
    Optional<DateTime> getMaintenanceExpiryDate();
}
