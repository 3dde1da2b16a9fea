// Stand-in for the Facebook SDK's AccessTokenTracker (plain replacement: the real SDK can't be had here).
// Started trackers are told when AccessToken.setCurrentAccessToken changes the current token.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> started = new ArrayList<>();

    private boolean tracking;

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (started) {
            if (!tracking) {
                started.add(this);
                tracking = true;
            }
        }
    }

    public void stopTracking() {
        synchronized (started) {
            started.remove(this);
            tracking = false;
        }
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> copy;
        synchronized (started) {
            copy = new ArrayList<>(started);
        }
        for (AccessTokenTracker t : copy) {
            t.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
