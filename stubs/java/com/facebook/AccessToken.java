// Stand-in for the Facebook SDK's AccessToken.
package com.facebook;

public final class AccessToken {

    private final String token_;

    public AccessToken(String token) {
        token_ = token;
    }

    public String getToken() {
        return token_;
    }
}
