// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** @return the login page's URI, which sends the user back to returnUri afterwards */
    URI getLoginUri(URI returnUri);
}
