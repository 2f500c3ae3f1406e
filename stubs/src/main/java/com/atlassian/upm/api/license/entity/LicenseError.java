// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.upm.api.license.entity;

/** Why a plugin licence is not valid. */
public enum LicenseError {
    EXPIRED
}
