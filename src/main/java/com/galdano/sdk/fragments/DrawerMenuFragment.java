/*
 * Builds the drawer's side menu and keeps it matched to the session. onCreateView inflates the
 * layout, wires each item to an analytics event, a game reload, a screen switch or a logout, and
 * then fills the menu through setMenuContent. While the fragment is started it is registered with
 * the drawer status subject, and each change it hears refills the menu. Items that open an SDK
 * screen go through openScreen, which stops play before swapping fragments. The static
 * drawerStatus is shared state that starts as CLOSED_LOCKED.
 */
package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdano.sdk.R;
import com.galdano.sdk.interfaces.observers.ObserverDrawerStatus;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.managers.GameManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.ScreenManager;
import com.galdano.sdk.managers.SessionManager;

/**
 * The side menu in the drawer: back to game, the SDK's screens, and sign in or log out.
 */
public class DrawerMenuFragment extends BaseFragment implements ObserverDrawerStatus {

    /**
     * What the drawer does, or did last, when the game state changes.
     */
    public enum DrawerAction {
        OPEN, OPEN_LOCKED, CLOSED, CLOSED_LOCKED, NOTHING
    }

    /**
     * Static, so every instance and any other class read and write the same value without holding
     * a fragment.
     */
    public static DrawerAction drawerStatus = DrawerAction.CLOSED_LOCKED;

    /**
     * Kept from onCreateView so setMenuContent can reach the items later; while it is null,
     * setMenuContent returns at once.
     */
    private View rootView;
    /**
     * True once the items' visibility has been applied; a call with reloadMenuItems false then
     * skips the work.
     */
    private boolean contentSet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.drawer_menu, container, false);

        rootView.findViewById(R.id.menuBackToGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is tracked before the game loads, with 0 as the event's number;
                // loadGame is called with false here, while guest play on the landing screen
                // passes true.
                AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Menu", "Click", "Back to game", 0L);
                FrameManager.getInstance().loadGame(false);
            }
        });
        rootView.findViewById(R.id.menuOfferwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without arguments and not added to the back stack, so BaseFragment's back
                // handling has no entry to pop back to.
                openScreen(ScreenManager.ScreenItem.SCREEN_SUPERSONIC, null, false);
            }
        });
        rootView.findViewById(R.id.menuAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about page is the web view screen, given the about endpoint as its section
                // and the localized title as its page title.
                Bundle args = new Bundle();
                args.putString("com.galdano.sdk.ARG_SECTION", RequestManager.ENDPOINT_ABOUT);
                args.putString("com.galdano.sdk.ARG_PAGE_TITLE", getString(R.string.sdk_screen_about_title));
                openScreen(ScreenManager.ScreenItem.SCREEN_WEB_VIEW, args, false);
            }
        });
        rootView.findViewById(R.id.menuVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("com.galdano.sdk.ARG_YOUTUBE_ID", GaldanoManager.getYoutubeVideoId(getActivity().getApplicationContext()));
                // The only menu item opened with addToBackStack true, so the screen shown before
                // it stays on the back stack.
                openScreen(ScreenManager.ScreenItem.SCREEN_YOUTUBE, args, true);
            }
        });
        rootView.findViewById(R.id.menuSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(ScreenManager.ScreenItem.SCREEN_LANDING, null, false);
            }
        });
        rootView.findViewById(R.id.menuLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is ended first, with true passed to logout, and only then is the
                // drawer's lock mode changed.
                SessionManager.getInstance().logout(getActivity(), true);
                FrameManager.getInstance().changeDrawerLockMode(1, false, false);
            }
        });

        // contentSet is an instance field and outlives a destroyed view, so it is reset here;
        // otherwise a recreated view would keep the layout's default visibility.
        contentSet = false;
        setMenuContent(true);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, alongside BaseFragment's back-button
        // registration, so a stopped menu is not refreshed.
        GaldanoManager.drawerStatusSubject.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GaldanoManager.drawerStatusSubject.unregister(this);
    }

    @Override
    public void drawerStatusHasChanged() {
        // Always reloads, because the session may have changed since the items were last set.
        setMenuContent(true);
    }

    /**
     * Shows the items that fit the user: the offerwall and log out for a signed-in user, sign in
     * otherwise, the video when the server's settings give one. Without reloadMenuItems, items
     * already set stay as they are.
     */
    public void setMenuContent(boolean reloadMenuItems) {
        // Returns when no view exists yet, or when the content is already set and no reload was
        // asked for.
        if (rootView == null || (contentSet && !reloadMenuItems)) return;
        boolean signedIn = SessionManager.getInstance().isSessionValid();

        rootView.findViewById(R.id.menuOfferwall).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.menuLogout).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.menuSignIn).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        // The video item is hidden exactly when getYoutubeVideoId returns an empty string.
        rootView.findViewById(R.id.menuVideo).setVisibility(
                GaldanoManager.getYoutubeVideoId(getActivity().getApplicationContext()).isEmpty() ? View.GONE : View.VISIBLE);
        contentSet = true;
    }

    /**
     * Stops the game and shows the screen in the SDK container, with the menu in the toolbar.
     */
    private void openScreen(ScreenManager.ScreenItem item, Bundle args, boolean addToBackStack) {
        // Play stops with the GALDANO frame and the CLOSED drawer action before the new fragment
        // loads.
        GameManager.stopGamePlay(FrameManager.ActiveFrame.GALDANO, DrawerAction.CLOSED);
        ScreenManager.loadFragment(getActivity(), item, args, addToBackStack);
        // Runs after loadFragment, so the toolbar ends up in menu mode for the new screen.
        FrameManager.getInstance().setToolbarAsMenuNavigation();
    }
}
