// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.sal.api.license;

public interface SingleProductLicenseDetailsView {
    String getLicenseTypeName();

    boolean isUnlimitedNumberOfUsers();

    int getNumberOfUsers();
}
