// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
    /** @return the licence details of the host product, or null when it has none */
    SingleProductLicenseDetailsView getProductLicenseDetails(String productKey);
}
