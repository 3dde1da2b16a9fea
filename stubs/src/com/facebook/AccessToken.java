// Stand-in for the Facebook SDK's AccessToken (plain replacement: the real SDK can't be had here).
// The token and the user's data come from the login result the host returns.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String name() {
        return name;
    }

    String email() {
        return email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            if (old == token) return;
            current = token;
        }
        AccessTokenTracker.notifyChanged(old, token);
    }
}
