/*
 * Holds the host activity's toolbar, side drawer and main content container, and switches them
 * between the SDK's own screens and a running game. createInstance must run first, and it also
 * applies the stored orientation. initMainViews must then run before the toolbar or drawer
 * methods, which read the fields it sets. Drawer callbacks resume a paused game through
 * GameManager and notify GaldanoManager observers, while GameManager calls back here to lock the
 * drawer and set the system UI. release clears the references and the static instance.
 */
package com.galdano.sdk.managers;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.galdano.sdk.R;
import com.galdano.sdk.fragments.DrawerMenuFragment;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.PrefsUtil;

public class FrameManager {
    /**
     * Set by createInstance and cleared by release; getInstance returns null outside that span.
     */
    private static FrameManager instance;

    private AppCompatActivity activity;

    private Toolbar toolbar;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mDrawerView;

    private Spinner mGamesFilterSpinner;

    private FrameLayout galdanoContainer;

    /**
     * Passed to switchActiveFrame, including from GameManager.stopGamePlay, to choose what is
     * visible when a game stops.
     */
    public enum ActiveFrame {
        GALDANO, GAME, SAME
    }

    /**
     * Replaces any earlier instance. The constructor at once applies the preferred orientation
     * read from preferences.
     */
    public static void createInstance(AppCompatActivity activity) {
        instance = new FrameManager(activity);
    }

    public static FrameManager getInstance() {
        return instance;
    }

    private FrameManager(AppCompatActivity activity) {
        this.activity = activity;
        setScreenOrientation(activity);
    }

    //Init some global views
    public void initMainViews(int toolbarId, int drawerLayoutId, int sideMenuContainerId, int axesoContainerId) {
        toolbar = activity.findViewById(toolbarId);
        mDrawerLayout = activity.findViewById(drawerLayoutId);
        mDrawerView = activity.findViewById(sideMenuContainerId);
        galdanoContainer = activity.findViewById(axesoContainerId);

        // Besides syncing the toolbar icon and refreshing the options menu, a close resumes a game
        // that is PAUSED, and both settle events notify GaldanoManager's drawer observers. The
        // activity check matters after release, which nulls the field these callbacks read.
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (activity != null && !activity.isFinishing()) {
                    mDrawerToggle.syncState();
                    activity.supportInvalidateOptionsMenu();   // creates call to onPrepareOptionsMenu()
                    if (GameManager.gameStatus == GameManager.GameStatus.PAUSED) {
                        GameManager.startGamePlay();
                    }
                    GaldanoManager.drawerStatusSubject.notifyObservers(); //Event
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (activity != null && !activity.isFinishing()) {
                    mDrawerToggle.syncState();
                    activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    Helpers.hideKeyboard(activity.getApplicationContext(), mDrawerLayout);
                    GaldanoManager.drawerStatusSubject.notifyObservers(); //Event
                }
            }
        };

        // Must come before hideToolbar and the setToolbarAs methods, which all go through
        // getSupportActionBar.
        activity.setSupportActionBar(toolbar);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Runs at once, and because the mode is locked closed, the openDrawer flag is not
        // consulted.
        changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, false);  //No opened on app start
        hideToolbar();

        // Looked up by a fixed SDK id rather than a parameter, so the activity layout must contain
        // it.
        mGamesFilterSpinner = activity.findViewById(R.id.gamesFilterSpinner);
    }

    /**
     * Shows the drawer indicator and replaces any listener set by setToolbarAsBackNavigation with
     * one that toggles the drawer.
     */
    public void setToolbarAsMenuNavigation() {
        // This is necessary in order to show the menu button once again
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Return the toggle to default...
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDrawerOpen())
                    closeDrawer();
                else
                    openDrawer();
            }
        });

        activity.getSupportActionBar().show();
        mDrawerToggle.syncState();
    }

    /**
     * The caller's listener takes over the navigation icon, so tapping it no longer toggles the
     * drawer until setToolbarAsMenuNavigation runs again.
     */
    public void setToolbarAsBackNavigation(View.OnClickListener onClickListener) {
        // A round back arrow is show if an action is attached
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(onClickListener);

        activity.getSupportActionBar().show();
        mDrawerToggle.syncState();
    }

    //Just call this method to change toolbar title
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public String getToolbarTitle() {
        return toolbar.getTitle().toString();
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public void hideToolbar() {
        activity.getSupportActionBar().hide();
    }

    /**
     * False when initMainViews has not run or release has cleared the layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null ? mDrawerLayout.isDrawerOpen(mDrawerView) : false;
    }

    /**
     * The guards make opening or closing a no-op when the drawer is already in that state.
     */
    private void openDrawer() {
        if(mDrawerLayout != null && !isDrawerOpen())
            mDrawerLayout.openDrawer(GravityCompat.START);
    }

    private void closeDrawer() {
        if(mDrawerLayout != null && isDrawerOpen())
            mDrawerLayout.closeDrawer(mDrawerView);
    }

    //This affect the drawer open closed lock...it's used to change UI state to open-close drawer in the correct moment
    public void changeDrawerLockMode(final int lockMode, final boolean openDrawer, boolean applyDelay) {
        if (applyDelay) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeDrawerLockMode(lockMode, openDrawer);
                }
            }, 200);
        }
        else
            changeDrawerLockMode(lockMode, openDrawer);
    }

    /**
     * The lock mode is always applied, but the drawer is opened or closed here only for
     * LOCK_MODE_UNLOCKED. For locked modes the openDrawer flag is ignored. Example: (UNLOCKED,
     * true) unlocks and then opens the drawer, while (LOCKED_OPEN, true) only sets the lock.
     */
    public void changeDrawerLockMode(int lockMode, boolean openDrawer) {
        if(mDrawerLayout == null)
            return;
        mDrawerLayout.setDrawerLockMode(lockMode);

        if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if(openDrawer)
                openDrawer();
            else
                closeDrawer();
        }
    }

    /**
     * Sets the lock only, without opening or closing the drawer. It needs initMainViews to have
     * set the layout.
     */
    public void changeDrawerLockMode(int lockMode) {
        mDrawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Order of steps: startGamePlay marks the game PLAYING and applies the play screen mode. Then
     * removeMainFrameViews drops the SDK fragments, hides the toolbar and restores the
     * orientation. Last, the container is hidden and the side menu refreshed.
     */
    public void loadGame(boolean reloadMenuItems) {
        GameManager.startGamePlay();

        //Hide all unused views
        removeMainFrameViews();
        switchActiveFrame(ActiveFrame.GAME);

        //Update menu items
        setMenuContent(reloadMenuItems);
    }

    //Remove Galdano main containers and views
    public void removeMainFrameViews() {
        //Close special views
        changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, false); //Not opened on app start

        //Remove some fragments and destroy some views hierachy
        ScreenManager.removeFragments(activity);

        hideToolbar();
        // With false, an orientation saved by GaldanoApiClient is kept, and full sensor is used only
        // when none was saved.
        restoreScreenOrientationLock(false);
    }

    /**
     * Acts only when the stored preference is full sensor; fixed portrait or landscape preferences
     * stay as the constructor set them. Example: forceSensor true, or a saved orientation of -1,
     * gives full sensor. A saved 0 with forceSensor false re-applies landscape.
     */
    public void restoreScreenOrientationLock(boolean forceSensor) {
        String desiredScreenOrientation = getDesiredScreenOrientation();
        if(desiredScreenOrientation.equals(ScreenOrientation.FULL_SENSOR.getValue())) {
            CLog.i("Axeso5", "Orientation: " +  GaldanoApiClient.savedRequestedOrientation + " unspecified=-1/landscape=0/portrait=1");
            if (forceSensor || GaldanoApiClient.savedRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            else
                activity.setRequestedOrientation(GaldanoApiClient.savedRequestedOrientation); //unspecified=-1/landscape=0/portrait=1
        }
    }

    public void switchActiveFrame(ActiveFrame activeFrame) {
        // SAME leaves visibility untouched. GALDANO shows the container and GAME hides it.
        if(activeFrame != ActiveFrame.SAME)
            galdanoContainer.setVisibility((activeFrame == ActiveFrame.GALDANO) ?
                    View.VISIBLE : View.GONE);
    }

    /**
     * Null when no fragment occupies the container.
     */
    public Fragment getCurrentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(galdanoContainer.getId());
    }

    /**
     * Finds the side menu fragment by the tag equal to the SCREEN_SIDE_MENU class name. If that
     * fragment is not attached, nothing happens.
     */
    public void setMenuContent(boolean reloadMenuItems) {
        Fragment fragDrawerMenu = activity.getSupportFragmentManager().findFragmentByTag(ScreenManager.ScreenItem.SCREEN_SIDE_MENU.getClassName());
        if(fragDrawerMenu != null)
            ((DrawerMenuFragment)fragDrawerMenu).setMenuContent(reloadMenuItems);
    }

    //Calling this method consider the game is running or not after call it correctly
    public void setScreenMode(boolean gameIsPlaying) {
        int screenMode = GaldanoManager.getScreenMode(getActivity().getApplicationContext());
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if(gameIsPlaying && screenMode >= ScreenMode.ONLY_NAVIGATION_BAR.getValue()) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else { //After Jelly Bean
            View decorView = activity.getWindow().getDecorView();
            int uiOption = 0; //All System UI visible
            if (gameIsPlaying && screenMode == ScreenMode.FULL_SCREEN.getValue())
                uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  // hide nav bar, status bar and bottom
            else if (gameIsPlaying && screenMode == ScreenMode.ONLY_NAVIGATION_BAR.getValue())
                uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
            else if (gameIsPlaying && screenMode == ScreenMode.ONLY_STATUS_BAR.getValue())
                uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            decorView.setSystemUiVisibility(uiOption);
        }
    }

    @Deprecated
    public void setFullScreen(boolean isFullScreen) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if(isFullScreen) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else { //After Jelly Bean
            View decorView = activity.getWindow().getDecorView();
            int uiOption = 0; //All System UI visible
            if (isFullScreen)
                uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  // hide nav bar, status bar and bottom
            decorView.setSystemUiVisibility(uiOption);
        }
    }

    /**
     * Any stored value other than landscape or portrait, including the default full, gives full
     * sensor.
     */
    private void setScreenOrientation(AppCompatActivity activity) {
        String desiredScreenOrientation = getDesiredScreenOrientation();
        if(desiredScreenOrientation.equals(ScreenOrientation.LANDSCAPE.getValue())) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if(desiredScreenOrientation.equals(ScreenOrientation.PORTRAIT.getValue())) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Reads the tablet key or the phone key from the PREFS_GALDANO preferences, falling back to
     * full when the key is unset.
     */
    private String getDesiredScreenOrientation() {
        return Helpers.isTablet(activity.getApplicationContext()) ?
                PrefsUtil.readString(activity.getApplicationContext(), "PREFS_GALDANO",
                        "com.galdano.sdk.PREFS_SETTINGS_TABLET_SCREEN_ORIENTATION", FrameManager.ScreenOrientation.FULL_SENSOR.getValue())
                :
                PrefsUtil.readString(activity.getApplicationContext(), "PREFS_GALDANO",
                        "com.galdano.sdk.PREFS_SETTINGS_PHONE_SCREEN_ORIENTATION", FrameManager.ScreenOrientation.FULL_SENSOR.getValue());
    }

    public Spinner getGamesFilterSpinner() {
        return mGamesFilterSpinner;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Afterwards getInstance returns null, and the drawer callbacks skip their work because
     * activity is null.
     */
    public void release() {
        activity = null;
        instance = null;
        mDrawerToggle = null;
        mDrawerLayout = null;
        mDrawerView = null;
    }

    /**
     * These strings are what the orientation preferences store and what
     * getDesiredScreenOrientation compares against.
     */
    public enum ScreenOrientation {
        PORTRAIT("portrait"), LANDSCAPE("landscape"), FULL_SENSOR("full");

        String orientation;
        ScreenOrientation(String orientation) {
            this.orientation = orientation;
        }

        public String getValue() {
            return orientation;
        }
    }

    /**
     * The numeric order matters, because the pre-Jelly Bean branch of setScreenMode tests >=
     * ONLY_NAVIGATION_BAR.
     */
    public enum ScreenMode {
        ALL_VISIBLE(0), ONLY_STATUS_BAR(1), ONLY_NAVIGATION_BAR(2), FULL_SCREEN(3);

        int mode;
        ScreenMode(int mode) {
            this.mode = mode;
        }

        public int getValue() {
            return mode;
        }
    }
}
