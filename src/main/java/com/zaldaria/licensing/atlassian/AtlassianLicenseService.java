/*
 * Contract for license queries answered from Atlassian-issued plugin and host product licenses.
 */
package com.zaldaria.licensing.atlassian;

import com.zaldaria.licensing.CommonLicensingService;

public interface AtlassianLicenseService extends CommonLicensingService {
}
