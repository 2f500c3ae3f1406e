// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Found by the library as an OSGi service under this interface's name. */
public interface PluginLicenseManager {
    /** @return the calling plugin's licence, or none */
    Option<PluginLicense> getLicense();
}
