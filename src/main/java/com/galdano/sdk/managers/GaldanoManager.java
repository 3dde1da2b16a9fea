/*
 * Keeps the game settings in the PREFS_GALDANO prefs file: the manifest values under fixed keys,
 * and the server's settings as one raw JSON string. The instance sends the settings and
 * game-access requests as an EventBus subscriber and stores the settings answer. The static
 * getters read prefs directly, so they work before createInstance and return defaults until values
 * are saved. The three subjects are shared static lists on which other parts of the SDK register
 * observers.
 */
package com.galdano.sdk.managers;

import android.content.Context;

import com.galdano.sdk.interfaces.observers.Subject;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.GameAccessResponse;
import com.galdano.sdk.models.responses.SettingsResponse;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.PrefsUtil;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Game settings: the manifest's (saved by GaldanoApiClient.with) and the server's (saved when
 * they arrive), both kept in prefs and read by the static getters. Also holds the observer
 * subjects of the SDK.
 */
public class GaldanoManager {
    /**
     * Static and created with the class, so observers can register before createInstance.
     */
    public static final Subject backButtonSubject = new Subject();
    public static final Subject drawerStatusSubject = new Subject();
    public static final Subject internetStatusSubject = new Subject();

    private static final String PREFS = "PREFS_GALDANO";
    /**
     * Holds the whole server settings message; every server-side getter parses it again.
     */
    private static final String PREFS_SERVER_SETTINGS = "com.galdano.sdk.PREFS_SERVER_SETTINGS";

    private static GaldanoManager instance;
    private Context context;
    /**
     * Set only after a well-formed settings answer, so a failed or cancelled request is sent again
     * on the next getSettings call; it lives in this instance, so each run starts at false.
     */
    private boolean settingsLoaded = false;

    private GaldanoManager(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        if (instance == null) {
            instance = new GaldanoManager(context);
        }
    }

    public static GaldanoManager getInstance() {
        return instance;
    }

    /**
     * Asks the server for the game settings once per run, or again when forced.
     */
    public void getSettings(boolean force) {
        if (force || !settingsLoaded) {
            RequestManager.getInstance(context).getSettings(RequestManager.ENDPOINT_SETTINGS, this);
        }
    }

    public void logGameAccess() {
        RequestManager.getInstance(context).logGameAccess(RequestManager.ENDPOINT_GAME_ACCESS, this);
    }

    /**
     * Unregistering first drops a settings answer that is still on its way; a game-access request
     * is not cancelled, and its answer is not delivered either.
     */
    public void unregisterAndCancelRequests() {
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_SETTINGS);
    }

    public void onEventMainThread(SettingsResponse response) {
        CLog.i("Axeso5", "onEvent callback received: SettingsResponse");
        if (BaseResponse.isOkAndWellFormed(response)) {
            // The raw message replaces the stored JSON; a bad answer keeps the last saved
            // settings.
            PrefsUtil.saveString(context, PREFS, PREFS_SERVER_SETTINGS, response.getMessage());
            settingsLoaded = true;
        }
    }

    public void onEventMainThread(GameAccessResponse response) {
        CLog.i("Axeso5", "Game access logged: " + BaseResponse.isOk(response));
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // SETTINGS
    // -----------------------------------------------------------------------------------------------------------------------

    public static String getGameId(Context context) {
        // Manifest values come back as an empty string until they are saved.
        return PrefsUtil.readString(context, PREFS, "com.galdano.sdk.PREFS_SETTINGS_GAME_ID", "");
    }

    public static String getGameName(Context context) {
        return PrefsUtil.readString(context, PREFS, "com.galdano.sdk.PREFS_SETTINGS_GAME_NAME", "");
    }

    public static boolean allowGuestUsers(Context context) {
        return PrefsUtil.readBool(context, PREFS, "com.galdano.sdk.PREFS_SETTINGS_ALLOW_GUEST_USERS", false);
    }

    public static int getScreenMode(Context context) {
        // Defaults to the int value of the full-screen mode when none was saved.
        return PrefsUtil.readInt(context, PREFS, "com.galdano.sdk.PREFS_SETTINGS_SCREEN_MODE", FrameManager.ScreenMode.FULL_SCREEN.getValue());
    }

    public static String getGoogleApiKey(Context context) {
        // optString gives an empty string when the key is missing, so an empty result means no
        // value.
        return getServerSettings(context).optString("googleApiKey");
    }

    public static String getGoogleWebApplicationKey(Context context) {
        return getServerSettings(context).optString("googleWebApplicationKey");
    }

    public static String getSupersonicKey(Context context) {
        return getServerSettings(context).optString("supersonicKey");
    }

    public static String getGoogleAnalyticsId(Context context) {
        return getServerSettings(context).optString("googleAnalyticsId");
    }

    public static String getYoutubeVideoId(Context context) {
        return getServerSettings(context).optString("youtubeVideoId");
    }

    public static boolean isAxCashEnabled(Context context) {
        return getServerSettings(context).optBoolean("axCashEnabled", false);
    }

    /**
     * Parses the saved string on each call; with nothing saved, the default "{}" gives an empty
     * object.
     */
    private static JSONObject getServerSettings(Context context) {
        try {
            return new JSONObject(PrefsUtil.readString(context, PREFS, PREFS_SERVER_SETTINGS, "{}"));
        } catch (Exception e) {
            // A string that is not a JSON object also gives an empty object, so the getters fall
            // back to their defaults instead of failing.
            return new JSONObject();
        }
    }
}
