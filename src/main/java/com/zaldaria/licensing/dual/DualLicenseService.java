package com.zaldaria.licensing.dual;

import com.zaldaria.licensing.CommonLicensingService;

/**
 * Licensing contract that merges two license sources.
 */
public interface DualLicenseService extends CommonLicensingService {

}
