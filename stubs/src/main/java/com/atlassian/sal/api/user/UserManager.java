// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.sal.api.user;

public interface UserManager {
    /** @return the key of the user making the current request, or null when anonymous */
    UserKey getRemoteUserKey();

    boolean isAdmin(UserKey userKey);
}
