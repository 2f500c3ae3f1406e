// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.plugin.osgi.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public final class OsgiHeaderUtil {
    private OsgiHeaderUtil() {
    }

    /** @return the bundle's Atlassian-Plugin-Key header, else its symbolic name */
    public static String getPluginKey(Bundle bundle) {
        String key = bundle.getHeaders().get("Atlassian-Plugin-Key");
        return key != null ? key : bundle.getHeaders().get(Constants.BUNDLE_SYMBOLICNAME);
    }
}
