/*
 * Process-wide session singleton. createInstance or getInstance(Context) must run first, because
 * getInstance() returns null until then. The constructor reads the session JSON from the
 * "PREFS_GALDANO" prefs file and parses it with Gson. saveSession and the balance methods write
 * the whole session back through save. The guest flag sits under its own key and is read fresh on
 * every isGuest call. logout clears the stored keys, disconnects social sign-ins through
 * SocialLoginManager, can show the landing screen through ScreenManager, then notifies
 * GaldanoApiClient's listeners.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.galdano.sdk.models.Session;
import com.galdano.sdk.utils.PrefsUtil;
import com.google.gson.Gson;

/**
 * The signed-in user's session, kept in prefs so a restart restores it. A guest has no session.
 */
public class SessionManager {
    private static final String PREFS_SESSION = "com.galdano.sdk.PREFS_SESSION";
    private static final String PREFS_GUEST = "com.galdano.sdk.PREFS_IS_GUEST";

    private static SessionManager instance;
    private Context context;
    private Session session;

    private SessionManager(Context context) {
        // Holding the application context keeps this static instance from referencing an activity.
        this.context = context.getApplicationContext();
        String json = PrefsUtil.readString(this.context, "PREFS_GALDANO", PREFS_SESSION, null);
        // With no stored key the session starts null, so isSessionValid is false until
        // saveSession.
        session = json != null ? new Gson().fromJson(json, Session.class) : null;
    }

    public static void createInstance(Context context) {
        // Only the first call's context is used; later calls leave the existing instance
        // untouched.
        if (instance == null) {
            instance = new SessionManager(context);
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public static SessionManager getInstance(Context context) {
        createInstance(context);
        return instance;
    }

    public boolean isSessionValid() {
        // All of these must hold: a session, a non-null and non-empty token, and a user. A session
        // whose token is "" counts as invalid.
        return session != null && session.getToken() != null && !session.getToken().isEmpty() && session.getUser() != null;
    }

    public boolean isGuest() {
        return PrefsUtil.readBool(context, "PREFS_GALDANO", PREFS_GUEST, false);
    }

    public void setGuest(boolean guest) {
        PrefsUtil.saveBool(context, "PREFS_GALDANO", PREFS_GUEST, guest);
    }

    public Session getSession() {
        return session;
    }

    public void saveSession(Session session) {
        // Storing a session also clears the guest flag, so the two states never both read true
        // afterwards.
        this.session = session;
        setGuest(false);
        save();
    }

    /**
     * Null without a session.
     */
    public String getSessionUserNickname() {
        return isSessionValid() ? session.getUser().getGaldanoNickname() : null;
    }

    /**
     * Adds the amount to the saved balance.
     */
    public static void updateUserBalance(long amount) {
        // Does nothing with no instance or no valid session. Example: a saved balance of 100 and
        // an amount of -30 store 70; a negative result is not blocked.
        if (instance != null && instance.isSessionValid()) {
            setUserBalance(instance.session.getUser().getBalance() + amount);
        }
    }

    public static void setUserBalance(long balance) {
        if (instance != null && instance.isSessionValid()) {
            instance.session.getUser().setBalance(balance);
            instance.save();
        }
    }

    /**
     * Clears the session and the social sign-ins, then tells the listeners. With showLanding the
     * landing screen is loaded in the SDK container.
     */
    public void logout(FragmentActivity activity, boolean showLanding) {
        // The session is cleared in memory and in prefs before any listener runs, so listeners
        // already see isSessionValid as false.
        session = null;
        PrefsUtil.clearPreferencesByKey(context, "PREFS_GALDANO", PREFS_SESSION);
        setGuest(false);
        PrefsUtil.clearPreferencesByKey(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_IS_PREMIUM_USER");
        SocialLoginManager.getInstance(context).disconnectFacebook();
        SocialLoginManager.getInstance(context).disconnectGooglePlus();

        if (showLanding && activity != null) {
            // Loaded without a back stack, so earlier SDK screens are popped and Back cannot
            // return to them.
            ScreenManager.loadFragment(activity, ScreenManager.ScreenItem.SCREEN_LANDING, null, false);
        }
        GaldanoApiClient client = GaldanoApiClient.getInstance();
        // With no GaldanoApiClient instance, no listener is told of the logout.
        if (client != null) {
            if (client.getOnUserLogStatusChangeListener() != null) {
                client.getOnUserLogStatusChangeListener().loggedOut();
            }
            if (client.getOnUserStatusChangeListener() != null) {
                client.getOnUserStatusChangeListener().loggedOut();
            }
        }
    }

    private void save() {
        // Rewrites the whole session JSON under one key, so it must run after every in-memory
        // change that should survive a restart.
        PrefsUtil.saveString(context, "PREFS_GALDANO", PREFS_SESSION, new Gson().toJson(session));
    }
}
