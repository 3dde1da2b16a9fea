/*
 * A base for the app's Robolectric tests. Before each test it starts the backend on port 8089,
 * routes the billing service bind to the billing object, and clears the SDK's static state by
 * reflection; after each test it stops the backend. Subclasses then start the activity, drive the
 * UI with click and type, and wait for asynchronous server answers with waitFor, which keeps
 * running the main looper. Messages to Unity and the other results are read back from ShadowLog.
 */
package com.galdano.rawhand.earthkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.facebook.AccessToken;
import com.galdano.backend.GaldanoBackendStandIn;
import com.galdano.sdk.dialogs.BuyBundleDialog;
import com.galdano.sdk.fragments.DrawerMenuFragment;
import com.galdano.sdk.fragments.SocialLoginFragment;
import com.galdano.sdk.interfaces.observers.Observer;
import com.galdano.sdk.interfaces.observers.Subject;
import com.galdano.sdk.managers.*;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * Starts the backend stand-in on the port of the manifest's server URL, hands the app the billing
 * stand-in as the host would, and gives each test a fresh SDK (its singletons are static).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Made anew for each test, so users and settings added in one test never reach another.
     */
    protected GaldanoBackendStandIn backend;
    protected InAppBillingStandIn billing;
    /**
     * Kept so restartApp can take the activity through pause, stop and destroy.
     */
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void startBackendAndResetSdk() throws Exception {
        // Started before any activity exists, so the requests made at startup find it listening.
        backend = GaldanoBackendStandIn.start(8089);
        billing = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
        // The intent matches the bind by action and package. Once registered, binding with it
        // hands back the billing object as the service.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billingIntent, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // Runs before any startApp, so no test inherits singletons, observers or flags from the
        // one before.
        resetStatics();
    }

    @After
    public void stopBackend() {
        // Stopping frees the port for the next test's start.
        backend.stop();
    }

    protected UnityPlayerActivity startApp() {
        // setup() takes the activity through create, start and resume until visible; idle then
        // runs the work that was posted.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * A new process: the saved prefs stay, the SDK's statics are gone.
     */
    protected void restartApp() throws Exception {
        // The old activity is destroyed first, then the statics and the log are cleared. Shared
        // preferences are left alone, so the new start restores from them.
        controller.pause().stop().destroy();
        resetStatics();
        // After this, Unity messages and analytics hits come only from the new process.
        ShadowLog.clear();
        startApp();
    }

    protected void idle() {
        // Runs the tasks due now on the main looper; delayed ones wait for waitFor's idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, letting server answers arrive, until the condition holds (10 s at most).
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock 250 ms, running what falls due, then checks. Real
        // time bounds the wait at 10 s, so a missing answer fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            // The short real sleep gives other threads time to deliver server answers before the
            // next round.
            Thread.sleep(20);
        }
    }

    /**
     * What Unity was told, as "Manager4Game.method(text)".
     */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only entries starting with "Manager4Game." count, kept in log order.
            if (item.msg.startsWith("Manager4Game.")) messages.add(item.msg);
        }
        return messages;
    }

    protected void waitForUnity(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unityMessages().contains(message);
            }
        });
    }

    protected Fragment screen() {
        // The SDK's current screen is the fragment in its container; null when it holds none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.galdanoContainer);
    }

    /**
     * A tap on a shown view, as the user does it.
     */
    protected void click(int id) {
        View v = view(id);
        // The visibility check catches a click on a hidden view, which performClick alone would
        // accept.
        org.junit.Assert.assertEquals(View.VISIBLE, v.getVisibility());
        // performClick returns false when no listener handled the click, so a view without a
        // handler fails too.
        org.junit.Assert.assertTrue(v.performClick());
        idle();
    }

    /**
     * Only sets the text: focus doesn't move, so checks that run when a field loses focus don't
     * fire.
     */
    protected void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /**
     * Signs in with the password "secret1" as a user does: landing, account sign-in screen, login.
     */
    protected void signInOnScreen(final String nick) throws Exception {
        click(R.id.axesoSignIn);
        type(R.id.username, nick);
        type(R.id.password, "secret1");
        click(R.id.login);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches any Unity message ending in "|nick|)", the tail of the success message,
                // so the user's id isn't needed.
                return unityMessages().toString().contains("|" + nick + "|)");
            }
        });
    }

    /**
     * The message of the dialog on screen, or null.
     */
    protected String dialogMessage() {
        // Idles first, so a dialog posted by the last action is showing before it is read.
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // Looks for the standard message view; a list dialog has none, which gives null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * As Android does: the active network changes (null: none), then the connectivity broadcast.
     * Gives the network before.
     */
    protected NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before the change so the caller can put the same object back.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        // The broadcast lets receivers registered for connectivity changes see the new state, as
        // on a device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return before;
    }

    protected <T extends View> T view(int id) {
        // Generic, so callers get the view type they assign to without a cast.
        return activity.findViewById(id);
    }

    /**
     * Each static is found by field name. If a field is renamed, getDeclaredField throws
     * NoSuchFieldException and every test fails in setup.
     */
    private static void resetStatics() throws Exception {
        set(UnityPlayerNativeActivity.class, "mCurrent", null);
        set(UnityPlayerNativeActivity.class, "interstitial", null);
        ((java.util.Map<?, ?>) get(UnityPlayerNativeActivity.class, "productList")).clear();
        // Each of these classes keeps its singleton in a field named instance; nulling it stops
        // one test's instance from being reused by the next.
        for (Class<?> singleton : new Class<?>[]{GaldanoApiClient.class, SessionManager.class, NotificationManager.class,
                IabManager.class, CommunityManager.class, GaldanoManager.class, RegistrationManager.class,
                SocialLoginManager.class, FrameManager.class}) {
            set(singleton, "instance", null);
        }
        set(RequestManager.class, "mInstance", null);
        set(HttpManager.class, "mInstance", null);
        set(ErrorManager.class, "mInstance", null);
        set(AnalyticsManager.class, "tracker", null);
        // Observers registered by earlier activities would otherwise still be called.
        for (Subject subject : new Subject[]{GaldanoManager.backButtonSubject, GaldanoManager.drawerStatusSubject,
                GaldanoManager.internetStatusSubject}) {
            for (Observer observer : subject.getObservers()) subject.unregister(observer);
        }
        // Back to online and unregistered, as in a fresh process.
        ConnectionManager.isOnline = true;
        set(ConnectionManager.class, "isRegistered", false);
        GameManager.gameStatus = GameManager.GameStatus.STOPPED;
        DrawerMenuFragment.drawerStatus = DrawerMenuFragment.DrawerAction.CLOSED_LOCKED;
        set(BuyBundleDialog.class, "redeemUrl", null);
        set(BuyBundleDialog.class, "isBalanceUpdated", false);
        set(SocialLoginFragment.class, "isLoading", false);
        set(EventBus.class, "defaultInstance", null);
        set(SupersonicFactory.class, "instance", null);
        // No Facebook login is carried from one test into the next.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Reads a static field of any visibility; the null target works only because the field is
     * static.
     */
    private static Object get(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field of any visibility, bypassing access checks via setAccessible.
     */
    private static void set(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
