/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service is not rebuilt): a user id with an
 * expiry date, and the app's current token.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken sCurrent;
    private final String userId;
    private final Date expires;

    public AccessToken(String userId, Date expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }
}
