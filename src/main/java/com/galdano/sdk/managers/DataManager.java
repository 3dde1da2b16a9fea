/*
 * Maps the tag a request was sent with to the response class that subscribers listen for. It wraps
 * the raw BaseResponse in that class and posts it on the default EventBus. Subscribers registered
 * by RequestManager receive it through their onEventMainThread method for that class. Errors the
 * app must see are sent as local broadcasts instead.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galdano.sdk.models.responses.*;
import com.galdano.sdk.utils.CLog;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Hands each answer to its subscribers: the request tag picks the XxxResponse class that is
 * posted on EventBus.
 */
public class DataManager {
    /**
     * Filled once in the static block and only read afterwards. For Facebook, the sign-in and
     * sign-up-and-sign-in tags share one class, and Google's do the same, so a subscriber handles
     * both in one method. The two Google Play tags map to different classes, although both hit one
     * URL.
     */
    private static final Map<String, Class<? extends BaseResponse>> RESPONSES = new HashMap<>();

    static {
        RESPONSES.put(RequestManager.ENDPOINT_SIGN_IN, SignInResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_SIGN_UP, SignUpResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_VALIDATE_USERNAME, ValidateUsernameResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_VALIDATE_EMAIL, ValidateEmailResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_RECOVER_PASSWORD, RecoverPasswordResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_FACEBOOK_SIGN_IN, FacebookSignInResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_FACEBOOK_SIGN_UP_AND_SIGN_IN, FacebookSignInResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_GOOGLE_SIGN_IN, GoogleSignInResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_GOOGLE_SIGN_UP_AND_SIGN_IN, GoogleSignInResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_OWN_USER, OwnUserResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_USER_BALANCE, UserBalanceResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_GET_BUNDLES, GaldanoBundlesResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_GET_REDEEM_URL, RedeemUrlResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_PURCHASE_BUNDLE_WITH_AXC, PurchasedBundleWithAxcResponse.class);
        RESPONSES.put(RequestManager.TAG_PURCHASE_WITH_GOOGLE_PLAY, PurchasedBundleWithGooglePlayResponse.class);
        RESPONSES.put(RequestManager.TAG_PENDING_PURCHASE_WITH_GOOGLE_PLAY, PendingGooglePlayTransactionResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_ABOUT, AboutResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_SETTINGS, SettingsResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_GAME_ACCESS, GameAccessResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_NOTIFICATIONS, NotificationsResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_REGISTER_DEVICE, RegisterDeviceResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_FRIENDS, FriendsListResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_XPLAYERS_TO_INVITE, XplayersToInviteResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_INVITE_XPLAYER, InviteXplayerResponse.class);
        RESPONSES.put(RequestManager.ENDPOINT_SEND_MESSAGE, SendMessageResponse.class);
    }

    public static void sendAsyncResponse(String tag, String url, BaseResponse response) {
        CLog.i("Axeso5", "Response for " + url + ": " + response.getStatus());
        // A tag with no class, such as the test-push endpoint, is logged and its answer is
        // dropped.
        Class<? extends BaseResponse> responseClass = RESPONSES.get(tag);
        if (responseClass == null) {
            CLog.w("Axeso5", "No response class for tag " + tag);
            return;
        }
        try {
            // Each class needs a public constructor that takes a BaseResponse; if it is missing or
            // throws, the error is logged, nothing is posted, and subscribers get nothing.
            EventBus.getDefault().post(responseClass.getConstructor(BaseResponse.class).newInstance(response));
        } catch (Exception e) {
            CLog.e("Axeso5", e.getMessage());
        }
    }

    /**
     * Tells the app through a local broadcast; the message travels as
     * com.galdano.sdk.BROADCAST_MESSAGE.
     */
    public static void onResponseErrorBroadcast(Context context, String action, String message) {
        Intent intent = new Intent(action);
        // The caller picks the action; receivers registered with LocalBroadcastManager for that
        // action read the text from this extra.
        intent.putExtra("com.galdano.sdk.BROADCAST_MESSAGE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
