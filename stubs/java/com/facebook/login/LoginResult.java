// Stand-in for the social SDK's LoginResult: what a successful login hands to its callback.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The real result also carries denied permissions and an authentication token.
 */
public class LoginResult {

    private final AccessToken accessToken;
    private final Set<String> grantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(grantedPermissions));
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return grantedPermissions;
    }
}
