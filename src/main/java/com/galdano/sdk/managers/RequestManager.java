/*
 * Builds every backend request and hands it to HttpManager. GETs carry their fields as query
 * parameters, POSTs as a flat JSON body, and the message call as Gson's JSON of the Message. Async
 * calls register the subscriber before the request starts and pass a tag, normally the endpoint,
 * that identifies the answer for DataManager and the request for cancelRequest. Callers pass the
 * endpoint constants in; only the Google Play purchase fixes its own URL and takes the tag
 * separately. The one sync call returns its answer instead of posting it.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.models.Message;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.utils.CLog;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * One method per backend call. Each async call registers its subscriber on EventBus and is tagged
 * with its endpoint (the Google Play purchase with the tag it is given), so DataManager can post
 * the matching XxxResponse and cancelRequest can stop it. The base URL is the
 * com.galdano.sdk.serverUrl meta-data.
 */
public class RequestManager {
    // ENDPOINTS (relative to the base URL)
    public static final String ENDPOINT_SIGN_IN = "user/signin";
    /**
     * Each endpoint is joined to the base URL and, except for the Google Play purchase, also
     * serves as the request's tag.
     */
    public static final String ENDPOINT_SIGN_UP = "user/signup";
    public static final String ENDPOINT_VALIDATE_USERNAME = "user/validate/username";
    public static final String ENDPOINT_VALIDATE_EMAIL = "user/validate/email";
    public static final String ENDPOINT_RECOVER_PASSWORD = "user/password/recover";
    public static final String ENDPOINT_FACEBOOK_SIGN_IN = "user/facebook/signin";
    public static final String ENDPOINT_FACEBOOK_SIGN_UP_AND_SIGN_IN = "user/facebook/signup";
    public static final String ENDPOINT_GOOGLE_SIGN_IN = "user/google/signin";
    public static final String ENDPOINT_GOOGLE_SIGN_UP_AND_SIGN_IN = "user/google/signup";
    public static final String ENDPOINT_OWN_USER = "user/me";
    public static final String ENDPOINT_USER_BALANCE = "user/balance";
    public static final String ENDPOINT_GET_BUNDLES = "bundles";
    public static final String ENDPOINT_GET_REDEEM_URL = "bundles/redeem-url";
    public static final String ENDPOINT_PURCHASE_BUNDLE_WITH_AXC = "bundles/purchase/balance";
    public static final String ENDPOINT_PURCHASE_BUNDLE_WITH_GOOGLE_PLAY = "bundles/purchase/google-play";
    public static final String ENDPOINT_ABOUT = "game/about";
    public static final String ENDPOINT_SETTINGS = "game/settings";
    public static final String ENDPOINT_GAME_ACCESS = "game/access";
    public static final String ENDPOINT_NOTIFICATIONS = "notifications/new";
    public static final String ENDPOINT_REGISTER_DEVICE = "device/register";
    /**
     * Has no entry in DataManager's map, so its answers are not posted to anyone.
     */
    public static final String ENDPOINT_TEST_PUSH = "device/test-push";
    public static final String ENDPOINT_FRIENDS = "community/friends";
    public static final String ENDPOINT_XPLAYERS_TO_INVITE = "community/invitable";
    public static final String ENDPOINT_INVITE_XPLAYER = "community/invite";
    public static final String ENDPOINT_SEND_MESSAGE = "community/message";

    // TAGS: a live Google Play purchase and a resent pending one share the endpoint
    public static final String TAG_PURCHASE_WITH_GOOGLE_PLAY = ENDPOINT_PURCHASE_BUNDLE_WITH_GOOGLE_PLAY;
    /**
     * Differs from the live tag only by its prefix, so the same URL yields a different response
     * class in DataManager; "pending/" never becomes part of a URL.
     */
    public static final String TAG_PENDING_PURCHASE_WITH_GOOGLE_PLAY = "pending/" + ENDPOINT_PURCHASE_BUNDLE_WITH_GOOGLE_PLAY;

    // RESPONSE STATUSES (the "status" of a body)
    public static final int RESPONSE_OK = 200;
    public static final int RESPONSE_UNAUTHORIZED_USER = 401;
    public static final int RESPONSE_ACCOUNT_NOT_EXISTS = 1001;
    public static final int RESPONSE_ACOUNT_ALREADY_EXISTS = 1002;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_1 = 2001;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_2 = 2002;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_3 = 2003;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_4 = 2004;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_5 = 2005;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_6 = 2006;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_7 = 2007;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_8 = 2008;
    public static final int RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_9 = 2009;

    /**
     * Created on the first getInstance call; the context and the base URL are fixed at that point.
     */
    private static RequestManager mInstance;
    private Context mContext;
    private String baseUrl;

    private RequestManager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        // Read once. It is joined to endpoints by plain concatenation, so it needs its own
        // trailing slash: a base ending in /api/ plus user/me gives /api/user/me.
        baseUrl = ClientSettings.getStringMetadata(mContext, "com.galdano.sdk.serverUrl");
    }

    /**
     * The first caller's context is used; later contexts are ignored.
     */
    public static RequestManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new RequestManager(context);
        return mInstance;
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // ACCOUNT
    // -----------------------------------------------------------------------------------------------------------------------

    public void signIn(String username, String password, String endpoint, Object subscriber) {
        // The endpoint serves as both the URL path and the tag, as in the other POST calls.
        post(endpoint, endpoint, subscriber, "username", username, "password", password);
    }

    public void signUp(String username, String password, String email, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "username", username, "password", password, "email", email);
    }

    /**
     * A null email is left out of the query, as is any null value.
     */
    public void validateUsername(String username, String email, String endpoint, Object subscriber) {
        get(url(endpoint, "username", username, "email", email), endpoint, subscriber);
    }

    /**
     * Blocks until the server answers: call it off the main thread. Null when the request failed.
     */
    public BaseResponse validateUsernameSync(String username, String endpoint) {
        // Registers no subscriber and posts nothing on EventBus; the answer goes straight back to
        // the caller.
        return HttpManager.getInstance(mContext).doSyncRequest(url(endpoint, "username", username), endpoint);
    }

    public void validateEmail(String email, String endpoint, Object subscriber) {
        get(url(endpoint, "email", email), endpoint, subscriber);
    }

    public void recoverPassword(String email, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "email", email);
    }

    public void facebookSignIn(String token, String facebookUserId, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "token", token, "facebookId", facebookUserId);
    }

    public void facebookSignUpAndSignIn(String username, String token, String facebookUserId, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "username", username, "token", token, "facebookId", facebookUserId);
    }

    public void googleSignIn(String token, String googleUserId, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "token", token, "googleId", googleUserId);
    }

    public void googleSignUpAndSignIn(String username, String token, String googleUserId, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "username", username, "token", token, "googleId", googleUserId);
    }

    /**
     * Calls with no parameters build the URL from the endpoint alone.
     */
    public void getOwnUser(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void getUserBalance(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // BUNDLES
    // -----------------------------------------------------------------------------------------------------------------------

    public void getGaldanoBundles(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void getRedeemUrl(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void purchaseBundleWithAxc(String productId, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "productId", productId);
    }

    /**
     * The URL is fixed to the Google Play endpoint; only the tag changes, which picks the live or
     * pending response class and is what cancelRequest matches.
     */
    public void purchaseBundleWithGooglePlay(String productId, String purchaseToken, String orderId, String tag, Object subscriber) {
        post(ENDPOINT_PURCHASE_BUNDLE_WITH_GOOGLE_PLAY, tag, subscriber,
                "productId", productId, "purchaseToken", purchaseToken, "orderId", orderId);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // GAME
    // -----------------------------------------------------------------------------------------------------------------------

    public void about(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void getSettings(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void logGameAccess(String endpoint, Object subscriber) {
        // With no fields, the body is an empty JSON object.
        post(endpoint, endpoint, subscriber);
    }

    public void getNewNotifications(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void registerDevice(String endpoint, Object subscriber) {
        // Identifies the device by the helper's id plus the build model and the OS release; os
        // becomes Android followed by the release string.
        post(endpoint, endpoint, subscriber, "udid", Helpers.getUid(mContext),
                "model", Build.MODEL, "os", "Android " + Build.VERSION.RELEASE);
    }

    public void testPush(String message, String value1, String extra1, String endpoint) {
        // A null subscriber is not registered, so no one receives this answer.
        post(endpoint, endpoint, null, "message", message, "value1", value1, "extra1", extra1);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // COMMUNITY
    // -----------------------------------------------------------------------------------------------------------------------

    public void getFriends(String xplayerIdentifier, int itemsPerPage, int pageNumber, String endpoint, Object subscriber) {
        get(url(endpoint, "xplayer", xplayerIdentifier, "itemsPerPage", String.valueOf(itemsPerPage),
                "page", String.valueOf(pageNumber)), endpoint, subscriber);
    }

    public void getXplayersToInvite(String endpoint, Object subscriber) {
        get(url(endpoint), endpoint, subscriber);
    }

    public void inviteXplayer(String targetXplayerIdentifier, String endpoint, Object subscriber) {
        post(endpoint, endpoint, subscriber, "target", targetXplayerIdentifier);
    }

    public void sendMessage(Message message, String endpoint, Object subscriber) {
        // Registered before the request, like the other async calls; the body is Gson's JSON of
        // the whole Message, from which Gson leaves out null fields by default.
        register(subscriber);
        HttpManager.getInstance(mContext).doAsyncRequest(url(endpoint), HttpManager.REQUEST_METHOD_POST,
                new Gson().toJson(message), endpoint);
    }

    // -----------------------------------------------------------------------------------------------------------------------

    /**
     * Cancels the running requests tagged with this tag; their answers are dropped.
     */
    public void cancelRequest(String tag) {
        // Acts through HttpManager's OkHttp client, so it reaches only requests run by that client
        // with this tag; an unknown tag cancels nothing.
        HttpManager.getInstance(mContext).getOkHttp().cancel(tag);
    }

    private void register(Object subscriber) {
        // The check is needed because EventBus throws when one subscriber registers twice; it also
        // lets callers pass null.
        if (subscriber != null && !EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    private void get(String url, String tag, Object subscriber) {
        // Registration comes first, so the subscriber is in place before any answer can be posted.
        register(subscriber);
        HttpManager.getInstance(mContext).doAsyncRequest(url, tag);
    }

    /**
     * keysAndValues alternate: key, value, key, value...; null values are left out.
     */
    private void post(String endpoint, String tag, Object subscriber, String... keysAndValues) {
        register(subscriber);
        JSONObject body = new JSONObject();
        try {
            // Stops at the last full pair, so a trailing key with no value is ignored: a, 1, b
            // gives {"a":"1"}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // A null value leaves its key out of the body entirely.
                if (keysAndValues[i + 1] != null) body.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            CLog.e("Axeso5", e.getMessage());
        }
        // The body is sent even when it is empty; the tag, not the URL, identifies the request for
        // cancelRequest and for DataManager.
        HttpManager.getInstance(mContext).doAsyncRequest(url(endpoint), HttpManager.REQUEST_METHOD_POST, body.toString(), tag);
    }

    private String url(String endpoint, String... queryKeysAndValues) {
        // Uri.Builder encodes each query value: user/validate/email with email "a b" gives that
        // path plus ?email=a%20b.
        Uri.Builder builder = Uri.parse(baseUrl + endpoint).buildUpon();
        for (int i = 0; i + 1 < queryKeysAndValues.length; i += 2) {
            // Pairs work as in post: a null value drops its parameter, and a trailing key is
            // ignored.
            if (queryKeysAndValues[i + 1] != null)
                builder.appendQueryParameter(queryKeysAndValues[i], queryKeysAndValues[i + 1]);
        }
        return builder.build().toString();
    }
}
