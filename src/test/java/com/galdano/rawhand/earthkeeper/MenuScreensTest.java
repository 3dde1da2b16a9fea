/*
 * Tests the SDK's side menu and the screens reached from it: the web page, the offerwall and the
 * video. The drawer is driven through Unity calls, menu items, the toolbar button and the back
 * key. Drawer state is polled through drawerOpen, which steps the drawer's slide itself. Server
 * settings are put on the backend before start, and settingsWith waits for them in prefs before
 * any menu item that depends on them is used.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdano.sdk.fragments.LandingFragment;
import com.galdano.sdk.fragments.SupersonicFragment;
import com.galdano.sdk.fragments.WebFragment;
import com.galdano.sdk.fragments.YoutubeFragment;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Side menu, web screen, offerwall screen, video screen.
 */
public class MenuScreensTest extends GameTestBase {
    /**
     * The page the about screen is expected to load from the test backend; loaded URLs are
     * compared with it.
     */
    private static final String ABOUT_URL = "http://127.0.0.1:8089/about?game=25";

    @Test
    public void unityOpensAndClosesMenuPausingAndResumingGame() throws Exception {
        signedIn();
        openMenu();
        // Opening the menu leaves, as the last Unity message, a report that the SDK is visible.
        assertEquals("Manager4Game.visibleGaldaNo(true)", lastUnityMessage());
        UnityPlayerNativeActivity.CloseGaldanoMenu();
        waitFor(drawerOpen(false));
        assertEquals("Manager4Game.visibleGaldaNo(false)", lastUnityMessage());
        // Closing the menu hides the SDK container as well as the drawer.
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
    }

    @Test
    public void menuItemsFitTheUserAndLeadToSignInAndBackToGame() throws Exception {
        signedIn();
        openMenu();
        // With keeper signed in, the sign-in item is hidden.
        assertEquals(View.GONE, view(R.id.menuSignIn).getVisibility());
        assertEquals(View.GONE, view(R.id.menuVideo).getVisibility()); // the server gives no video
        click(R.id.menuLogout);
        waitFor(drawerOpen(false));
        // Logging out from the menu closes the drawer and reports the logout to Unity.
        assertTrue(unityMessages().contains("Manager4Game.onLogout()"));
        openMenu();
        // After logout the offerwall item is hidden, and sign-in can be tapped.
        assertEquals(View.GONE, view(R.id.menuOfferwall).getVisibility());
        click(R.id.menuSignIn);
        waitFor(drawerOpen(false));
        // The sign-in item opens landing in the SDK container and shows it.
        assertTrue(screen() instanceof LandingFragment);
        assertEquals(View.VISIBLE, view(R.id.galdanoContainer).getVisibility());
        // On an SDK screen, the toolbar button reopens the drawer. Back-to-game then empties and
        // hides the container.
        hamburger();
        click(R.id.menuBackToGame);
        waitFor(drawerOpen(false));
        assertNull(screen());
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        assertEquals("Manager4Game.visibleGaldaNo(false)", lastUnityMessage());
    }

    @Test
    public void aboutScreenLoadsServerUrlAndItsMenuShowsInfoAndGoesBackToGame() throws Exception {
        startApp();
        openAbout();
        Toolbar toolbar = view(R.id.toolbar);
        assertEquals("About", toolbar.getTitle().toString());
        // performIdentifierAction runs the toolbar menu item as a tap would, and returns true when
        // the item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(com.galdano.sdk.R.id.sdk_info, 0));
        idle();
        // The info dialog begins with the SDK's name and version.
        assertTrue(dialogMessage().startsWith("Galdano SDK 1.1.11 (API 4)"));
        ShadowDialog.getLatestDialog().dismiss();
        // Back-to-game in the toolbar menu removes the web screen and hides the SDK.
        assertTrue(toolbar.getMenu().performIdentifierAction(com.galdano.sdk.R.id.back_to_game, 0));
        idle();
        assertNull(screen());
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
    }

    @Test
    public void backClosesDrawerThenWalksWebHistoryThenLeaves() throws Exception {
        startApp();
        WebView web = openAbout();
        // A second page on the same server, standing for a link on the about page.
        String link = "http://127.0.0.1:8089/about?game=25&page=2";
        shadowOf(web).pushEntryToHistory(ABOUT_URL); // the engine keeps each page it showed
        // The user follows a link: the screen loads it itself, with its header
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The screen loads the link with its own loadUrl call, adding a header that marks it as
        // coming from the web view.
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("FROM-WEBVIEW"));
        shadowOf(web).pushEntryToHistory(link);
        hamburger();
        // The first back press only closes the drawer; the page stays where it is.
        pressBack();
        waitFor(drawerOpen(false));
        assertEquals(link, web.getUrl());
        // The second back press steps the web history to the about page.
        pressBack();
        assertEquals(ABOUT_URL, web.getUrl());
        // The activity is still alive while web history remains.
        assertFalse(activity.isFinishing());
        pressBack(); // no history left: the SDK passes the press on
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerwallScreenInitsTheWallOnceThenShowsIt() throws Exception {
        backend.setSetting("supersonicKey", "ssKey");
        signedIn();
        // Waits until prefs hold the settings with the key, so the offerwall screen can find it.
        waitFor(settingsWith("ssKey"));
        openMenu();
        click(R.id.menuOfferwall);
        assertTrue(screen() instanceof SupersonicFragment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.videoLoader).getVisibility() == View.GONE; // videos arrived
            }
        });
        // The first tap inits the offerwall and shows it; the second only shows it. Rewarded video
        // was inited when the screen opened, which gives the expected order below.
        click(R.id.seeOfferWall);
        idle();
        click(R.id.seeOfferWall);
        assertEquals("[initRewardedVideo(ssKey, keeper), initOfferwall(ssKey, keeper), showOfferwall, showOfferwall]",
                supersonicCalls().toString());
        // None of these steps raised an error dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Back in the game, the shared agent reports later inits: the closed screen no longer reacts
        hamburger();
        click(R.id.menuBackToGame);
        waitFor(drawerOpen(false));
        SupersonicFactory.getInstance().initOfferwall(activity, "ssKey", "keeper");
        SupersonicFactory.getInstance().initRewardedVideo(activity, "ssKey", "keeper");
        idle();
        // If the closed screen still reacted, its init callback would show the wall again and the
        // log would end with showOfferwall.
        assertFalse(supersonicCalls().toString().endsWith("showOfferwall]"));
    }

    @Test
    public void offerwallWithoutKeyReportsTheFailures() throws Exception {
        signedIn();
        openMenu();
        click(R.id.menuOfferwall);
        // Without a key, rewarded video init fails with a dialog as soon as the screen opens.
        assertEquals("Rewarded video init failed: missing app key", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.seeVideo);
        // The video button only warns while no video is ready.
        assertEquals("The videos are still loading. Please wait a moment.", ShadowToast.getTextOfLatestToast());
        click(R.id.seeOfferWall);
        // The offerwall button attempts its init and reports the same missing key.
        assertEquals("Offerwall init failed: missing app key", dialogMessage());
    }

    @Test
    public void videoScreenPlaysServerVideoAndBackLeavesIt() throws Exception {
        backend.setSetting("youtubeVideoId", "abc123");
        backend.setSetting("googleApiKey", "gKey");
        startApp();
        waitFor(settingsWith("gKey"));
        openMenu();
        click(R.id.menuVideo);
        waitFor(drawerOpen(false));
        final YoutubeFragment video = (YoutubeFragment) screen();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The video screen's first child shows "Video: " followed by the id from the
                // settings.
                return "Video: abc123".equals(((TextView) ((ViewGroup) video.getView()).getChildAt(0)).getText().toString());
            }
        });
        // The video plays with the action bar hidden.
        assertFalse(activity.getSupportActionBar().isShowing());
        // Back leaves the video for landing.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof LandingFragment);
    }

    @Test
    public void videoScreenWithoutIdClosesWithToast() throws Exception {
        // A setting with no video id in it makes the screen show a toast and return to landing.
        backend.setSetting("youtubeVideoId", "https://www.youtube.com/");
        backend.setSetting("googleApiKey", "gKey");
        startApp();
        waitFor(settingsWith("gKey"));
        openMenu();
        click(R.id.menuVideo);
        assertEquals("The game video could not be found.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LandingFragment);
    }

    /** Starts the app and signs keeper in on the screens. */
    private void signedIn() throws Exception {
        // keeper is added before the app starts, so the sign-in screens find the account.
        backend.addUser("keeper", "keeper@example.com", "secret1", 0);
        startApp();
        signInOnScreen("keeper");
    }

    private WebView openAbout() throws Exception {
        openMenu();
        click(R.id.menuAbout);
        // Waits for the drawer to finish closing before checking the screen.
        waitFor(drawerOpen(false));
        assertTrue(screen() instanceof WebFragment);
        final WebView web = view(R.id.webView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading is asynchronous, so this waits until the screen has loaded the about
                // URL.
                return ABOUT_URL.equals(shadowOf(web).getLastLoadedUrl());
            }
        });
        return web;
    }

    /** The device's back key, pressed and released. */
    private void pressBack() {
        // Down, then up, as a device sends them, so handlers that act on release see a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void openMenu() throws Exception {
        // The Unity entry point opens the drawer; the wait lasts until it is fully open.
        UnityPlayerNativeActivity.OpenGaldanoMenu();
        waitFor(drawerOpen(true));
    }

    /** The toolbar's navigation button, as the user taps it on an SDK screen. */
    private void hamburger() throws Exception {
        Toolbar toolbar = view(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; the navigation button is found by its
        // type.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The tap starts the drawer sliding, so the wait steps it until it is open.
        waitFor(drawerOpen(true));
    }


    private Callable<Boolean> drawerOpen(final boolean open) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
                view(R.id.drawerLayout).computeScroll();
                // Compares the side menu's state with the wanted one, so the same helper can wait
                // for opening or for closing.
                return ((DrawerLayout) view(R.id.drawerLayout)).isDrawerOpen(view(R.id.sideMenu)) == open;
            }
        };
    }

    /** The server's settings, read on resume, have arrived. */
    private Callable<Boolean> settingsWith(final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Settings are kept as one string in prefs. The default "" keeps the check false
                // until they are stored with the value.
                return activity.getSharedPreferences("PREFS_GALDANO", 0)
                        .getString("com.galdano.sdk.PREFS_SERVER_SETTINGS", "").contains(value);
            }
        };
    }


    private List<String> supersonicCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Supersonic")) {
            // Only the init and show calls are kept from the Supersonic log, in the order they
            // were logged.
            if (item.msg.startsWith("init") || item.msg.startsWith("show")) calls.add(item.msg);
        }
        return calls;
    }

    private String lastUnityMessage() {
        List<String> messages = unityMessages();
        // Throws IndexOutOfBoundsException if Unity has been told nothing.
        return messages.get(messages.size() - 1);
    }
}
