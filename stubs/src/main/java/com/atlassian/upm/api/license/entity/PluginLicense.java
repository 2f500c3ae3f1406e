// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/** A plugin's licence as the plugin manager holds it; the library reads it by method name. */
public interface PluginLicense {
    String getRawLicense();

    String getPluginKey();

    boolean isValid();

    boolean isEvaluation();

    boolean isDataCenter();

    Option<LicenseError> getError();

    Option<DateTime> getMaintenanceExpiryDate();
}
