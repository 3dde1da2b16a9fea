/*
 * Shows the sign-in choices when nobody is signed in and sends each one down its own path. The
 * Facebook and Google buttons set the inherited isLoading flag, show the loader and start the
 * social login inherited from SocialLoginFragment. The account button pushes the account sign-in
 * screen with back navigation, and guest play skips sign-in entirely. The toolbar is hidden each
 * time the screen resumes.
 */
package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdano.sdk.R;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.managers.ScreenManager;
import com.galdano.sdk.managers.SessionManager;

/**
 * The first screen without a session: Facebook, Google or account sign-in, and guest play when
 * the manifest allows guests.
 */
public class LandingFragment extends SocialLoginFragment {

    /**
     * Arguments are set only when extras are given; otherwise getArguments() stays null and
     * BaseFragment's back and toolbar handling do nothing for this screen.
     */
    public static LandingFragment newInstance(Bundle extras) {
        LandingFragment myFragment = new LandingFragment();
        if (extras != null) {
            myFragment.setArguments(extras);
        }
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is not used; this method returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);

        AnalyticsManager.trackPageView(getActivity().getApplicationContext(), "SDK - Landing");

        View rootView = inflater.inflate(R.layout.landing, container, false);

        rootView.findViewById(R.id.facebookSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoading = true;
                showLoader(true);
                startFacebookLogin();
            }
        });

        rootView.findViewById(R.id.googleSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google login starts only when checkGooglePlayServices passes; otherwise neither
                // isLoading nor the loader is touched.
                if (checkGooglePlayServices()) {
                    isLoading = true;
                    showLoader(true);
                    startGoogleLogin();
                }
            }
        });

        rootView.findViewById(R.id.axesoSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // With these flags, BaseFragment shows a back arrow and pops the back stack on
                // back, and the screen is added to the back stack so that pop returns here.
                args.putBoolean("com.galdano.sdk.ARG_CAN_GO_BACK", true);
                args.putBoolean("com.galdano.sdk.ARG_SHOW_BACK_NAVIGATION", true);
                ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_SIGNIN_AXESO, args, true);
            }
        });

        // The guest item is made visible and clickable only when guests are allowed; otherwise it
        // keeps the layout's own visibility and has no listener.
        View guestPlay = rootView.findViewById(R.id.guestPlay);
        if (GaldanoManager.allowGuestUsers(getActivity().getApplicationContext())) {
            guestPlay.setVisibility(View.VISIBLE);
            guestPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAsGuest();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after super.onResume, which may already have set the toolbar from the arguments;
        // hiding it last makes the hidden toolbar win.
        FrameManager.getInstance().hideToolbar();
    }

    /**
     * A guest has no session; the listeners hear a null user.
     */
    private void playAsGuest() {
        // The guest flag is set before anyone is told. Both the deprecated and the current
        // listener then hear a null user, each only if the game has set one; after that the game
        // access is logged and the game loads with true.
        SessionManager.getInstance().setGuest(true);
        if (GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener() != null) {
            GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener().loggedIn(null);
        }
        if (GaldanoApiClient.getInstance().getOnUserStatusChangeListener() != null) {
            GaldanoApiClient.getInstance().getOnUserStatusChangeListener().loggedIn(null);
        }
        GaldanoManager.getInstance().logGameAccess();
        FrameManager.getInstance().loadGame(true);
    }
}
