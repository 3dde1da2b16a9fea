/*
 * Tests how the game activity starts and how its lifecycle reaches Unity. The cases are a first
 * start that loads the landing screen in a hidden container, a restart with a saved session that
 * goes straight to the game, and a failure when the gameId metadata is missing. Lifecycle calls
 * and input events must reach the Unity player in order, which the test reads from the "Unity" log
 * tag. A last test checks the server URL sent to Unity.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galdano.sdk.fragments.LandingFragment;
import com.galdano.sdk.utils.PrefsUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Start, lifecycle and input, GetServerURL.
 */
public class StartTest extends GameTestBase {

    @Test
    public void startWithoutSessionLoadsLandingInHiddenContainer() {
        startApp();
        FrameLayout game = view(R.id.gameContainer);
        // The Unity player is the first child of the game container.
        assertTrue(game.getChildAt(0) instanceof UnityPlayer);
        assertTrue(screen() instanceof LandingFragment);
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        // At start the game id from the manifest metadata is stored in preferences.
        assertEquals("25", PrefsUtil.readString(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_GAME_ID", null));
    }

    @Test
    public void startWithSavedSessionLoadsGame() throws Exception {
        String id = backend.addUser("keeper", "keeper@example.com", "secret1", 0);
        startApp();
        signInOnScreen("keeper");
        // Restarting with the saved session sends login success to Unity at once and shows no SDK
        // screen.
        restartApp();
        assertTrue(unityMessages().contains("Manager4Game.onLoginSuccess(" + id + "|keeper|)"));
        assertNull(screen());
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        DrawerLayout drawer = view(R.id.drawerLayout);
        // While the game is shown, the side menu drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(view(R.id.sideMenu)));
    }

    @Test
    public void missingGameIdFails() throws Exception {
        // Removes gameId from the application's meta-data before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.remove("com.galdano.sdk.gameId");
        try {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail();
        } catch (RuntimeException e) {
            // The message is the missing-metadata text formatted with "gameId".
            assertEquals(RuntimeEnvironment.getApplication().getString(com.galdano.sdk.R.string.exception_missing_metadata, "gameId"),
                    e.getMessage());
        }
    }

    @Test
    public void lifecycleAndInputReachUnity() throws Exception {
        backend.addUser("keeper", "keeper@example.com", "secret1", 0);
        startApp();
        signInOnScreen("keeper");
        // Only requests logged after this point are checked.
        final int before = backend.getRequestLog().size();
        restartApp(); // a signed-in start: its resume asks for the settings and logs the game access
        waitFor(() -> backend.getRequestLog().subList(before, backend.getRequestLog().size())
                .containsAll(Arrays.asList("GET /api/game/settings", "POST /api/game/access")));

        // Clears earlier logs, so only the calls below are matched.
        ShadowLog.clear();
        controller.pause().resume();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Flips the orientation so the configuration really changes.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        controller.windowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // The arguments are down time, event time, action, x, y and meta state.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        controller.pause().stop().destroy();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) log.append(item.msg).append('\n');
        // (?s) lets "." match across lines. The log must hold exactly this order, ending with
        // pause and quit from the final pause, stop and destroy.
        assertTrue(log.toString(), log.toString().matches("(?s)pause\nresume\nconfigurationChanged\nwindowFocusChanged\\(false\\)\n"
                + "injectEvent\\(KeyEvent \\{ action=ACTION_DOWN[^\n]*\ninjectEvent\\(KeyEvent \\{ action=ACTION_UP[^\n]*\n"
                + "injectEvent\\(MotionEvent \\{ action=ACTION_DOWN[^\n]*\ninjectEvent\\(MotionEvent \\{ action=ACTION_HOVER_MOVE[^\n]*\n"
                + "pause\nquit\n"));
    }

    @Test
    public void getServerUrlFollowsDevelopMode() {
        startApp();
        UnityPlayerNativeActivity.GetServerURL();
        // The last Unity message carries the server URL.
        assertEquals("Manager4Game.SetServerURL(http://203.0.113.10/EarthKeeper)", unityMessages().get(unityMessages().size() - 1));
    }
}
