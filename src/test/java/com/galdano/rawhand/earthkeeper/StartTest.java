package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

/**
 * J1 start, J2 lifecycle and input, J3 GetServerURL.
 */
public class StartTest extends GameTestBase {

    @Test
    public void startWithoutSessionLoadsLandingInHiddenContainer() {
        startApp();
        FrameLayout game = view(R.id.gameContainer);
        assertTrue(game.getChildAt(0) instanceof UnityPlayer);
        assertTrue(screen() instanceof LandingFragment);
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        assertEquals("25", PrefsUtil.readString(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_GAME_ID", null));
    }

    @Test
    public void startWithSavedSessionLoadsGame() throws Exception {
        PrefsUtil.saveString(RuntimeEnvironment.getApplication(), "PREFS_GALDANO", "com.galdano.sdk.PREFS_SESSION",
                "{\"token\":\"t1\",\"user\":{\"id\":\"1\",\"nickname\":\"keeper\",\"avatarUrl\":\"\"}}");
        startApp();
        assertTrue(unityMessages().contains("Manager4Game.onLoginSuccess(1|keeper|)"));
        assertNull(screen());
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        DrawerLayout drawer = view(R.id.drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(view(R.id.sideMenu)));
    }

    @Test
    public void missingGameIdFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.remove("com.galdano.sdk.gameId");
        try {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            fail();
        } catch (RuntimeException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(com.galdano.sdk.R.string.exception_missing_metadata, "gameId"),
                    e.getMessage());
        }
    }

    @Test
    public void lifecycleAndInputReachUnity() {
        startApp();
        ShadowLog.clear();
        controller.pause().resume();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) log.append(item.msg).append('\n');
        assertTrue(log.toString(), log.toString().matches("(?s)pause\nresume\ninjectEvent\\(KeyEvent.*\ninjectEvent\\(MotionEvent.*"));
    }

    @Test
    public void getServerUrlFollowsDevelopMode() {
        startApp();
        UnityPlayerNativeActivity.GetServerURL();
        assertEquals("Manager4Game.SetServerURL(http://203.0.113.10/EarthKeeper)", unityMessages().get(unityMessages().size() - 1));
    }
}
