/*
 * Lazily created singleton holding the Facebook callback manager, the token tracker and a
 * GoogleHelper; callers set these public fields directly. The context passed to getInstance is not
 * used. The disconnect methods called on logout log out of Facebook only while a current access
 * token exists. They disconnect Google only while its client is connected.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The social sign-ins' state, kept on the application context so it outlives the landing screen.
 */
public class SocialLoginManager {
    private static SocialLoginManager instance;

    public CallbackManager facebookCallbackManager;
    public AccessTokenTracker accessTokenTracker;
    public GoogleHelper googleHelper = new GoogleHelper();

    public static SocialLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocialLoginManager();
        }
        return instance;
    }

    public void disconnectFacebook() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public void disconnectGooglePlus() {
        googleHelper.disconnect();
    }

    /**
     * The Google API client of the sign-in.
     */
    public static class GoogleHelper {
        public GoogleApiClient googleApiClient;

        /**
         * Leaves the client object in place, so it can reconnect later; release drops it instead.
         */
        public void disconnect() {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }

        /**
         * Stops auto-management for the given activity, disconnects, then nulls the field, so the
         * next sign-in must build a new client and disconnect becomes a no-op meanwhile.
         */
        public void release(FragmentActivity activity) {
            if (googleApiClient != null) {
                googleApiClient.stopAutoManage(activity);
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
    }
}
