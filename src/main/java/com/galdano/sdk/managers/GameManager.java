/*
 * Tracks in one static field whether the game is playing, paused or stopped. On each change it
 * sets the side menu's drawerStatus and the drawer lock, applies the system UI mode through
 * FrameManager, and notifies the SDK client's status listener if one is registered. Every method
 * goes through FrameManager.getInstance(), so that instance must exist with its views initialised.
 * FrameManager's drawer-closed callback calls startGamePlay when the status is PAUSED, so closing
 * the drawer resumes play.
 */
package com.galdano.sdk.managers;

import android.support.v4.widget.DrawerLayout;

import com.galdano.sdk.fragments.DrawerMenuFragment;

public class GameManager {
    public static GameStatus gameStatus = GameManager.GameStatus.STOPPED;

    public enum GameStatus {
        PLAYING, PAUSED, STOPPED
    }

    /**
     * Locks the drawer closed so it cannot be swiped open during play, and applies the stored
     * screen mode for play.
     */
    public static void startGamePlay() {
        gameStatus = GameStatus.PLAYING;

        DrawerMenuFragment.drawerStatus = DrawerMenuFragment.DrawerAction.CLOSED_LOCKED;
        FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //Update screen
        FrameManager.getInstance().setScreenMode(true);

        //Notify sdk client
        if(GaldanoApiClient.getInstance().getOnGameStatusChangeListener() != null)
            GaldanoApiClient.getInstance().getOnGameStatusChangeListener().gameResumed();
    }

    public static void pauseGamePlay() {
        pauseGamePlay(DrawerMenuFragment.DrawerAction.NOTHING);
    }

    /**
     * Unlocks the drawer at once; with OPEN, it also opens the drawer 200 ms later. Other actions,
     * such as CLOSED, leave the drawer where it is, only unlocked.
     */
    public static void pauseGamePlay(DrawerMenuFragment.DrawerAction drawerStatus) {
        gameStatus = GameStatus.PAUSED;
        DrawerMenuFragment.drawerStatus = drawerStatus;

        FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if(drawerStatus == DrawerMenuFragment.DrawerAction.OPEN)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, true, true);
        else if(drawerStatus == DrawerMenuFragment.DrawerAction.NOTHING)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        //Update screen
        FrameManager.getInstance().setScreenMode(false);

        //Notify sdk client
        if(GaldanoApiClient.getInstance().getOnGameStatusChangeListener() != null)
            GaldanoApiClient.getInstance().getOnGameStatusChangeListener().gamePaused();
    }

    public static void stopGamePlay(FrameManager.ActiveFrame activeFrame) {
        stopGamePlay(activeFrame, DrawerMenuFragment.DrawerAction.NOTHING);
    }

    /**
     * Each drawer action maps to a lock mode plus a delayed open or close. For example,
     * CLOSED_LOCKED locks the drawer closed 200 ms later, while NOTHING just unlocks it at once.
     * The frame is switched right after, without waiting for the delayed drawer change, and SAME
     * keeps the container's visibility.
     */
    public static void stopGamePlay(FrameManager.ActiveFrame activeFrame, DrawerMenuFragment.DrawerAction drawerStatus) {
        gameStatus = GameStatus.STOPPED;
        DrawerMenuFragment.drawerStatus = drawerStatus;
        //how it behave when back to screens
        if(drawerStatus == DrawerMenuFragment.DrawerAction.OPEN)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, true, true);
        else if(drawerStatus == DrawerMenuFragment.DrawerAction.OPEN_LOCKED)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, true, true);
        else if(drawerStatus == DrawerMenuFragment.DrawerAction.CLOSED)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, false, true);
        else if(drawerStatus == DrawerMenuFragment.DrawerAction.CLOSED_LOCKED)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, true);
        else if(drawerStatus == DrawerMenuFragment.DrawerAction.NOTHING)
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        //Update screen
        FrameManager.getInstance().setScreenMode(false);

        //Switch active frame
        FrameManager.getInstance().switchActiveFrame(activeFrame);

        //Notify sdk client
        if(GaldanoApiClient.getInstance().getOnGameStatusChangeListener() != null)
            GaldanoApiClient.getInstance().getOnGameStatusChangeListener().gameStopped();
    }
}
