// Stand-in for the Facebook SDK's LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds no granted or denied permissions.
 */
public class LoginResult {

    private final AccessToken accessToken_;

    public LoginResult(AccessToken accessToken) {
        accessToken_ = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken_;
    }
}
