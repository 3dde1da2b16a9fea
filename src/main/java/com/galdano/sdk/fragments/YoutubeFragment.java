package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.interfaces.observers.ObserverBackButton;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.utils.CLog;

public class YoutubeFragment extends YouTubePlayerSupportFragment implements ObserverBackButton {

    /**
     * Request code passed with the recovery dialog for user-recoverable errors.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    /**
     * Null when the arguments are missing or lack the key. onCreateView then skips player
     * initialization.
     */
    private String videoID;

    public static YoutubeFragment newInstance(Bundle args) {
        YoutubeFragment myFragment = new YoutubeFragment();
        if (args != null) {
            myFragment.setArguments(args); // Send bundle to fragment as arguments
        }
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            videoID = getArguments().getString("com.galdano.sdk.ARG_YOUTUBE_ID");
            CLog.i("Axeso5", "Youtube ID: " + videoID);

            // A full URL was given instead of the video id
            if (videoID != null && videoID.contains("www.")) {
                videoID = Helpers.extractYoutubeId(videoID);
            }
        } else {
            // videoID stays null here; onCreateView leaves the toast and the pop to this branch.
            Toast.makeText(getActivity(), getString(R.string.error_game_detail_video_id_not_found), Toast.LENGTH_SHORT).show();
            // Without arguments the fragment shows its message and asks to leave already in
            // onCreate.
            getActivity().getSupportFragmentManager().popBackStack(); // Close fragment once the running transaction is done
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Call method from main class to hide toolbar
        FrameManager.getInstance().hideToolbar();

        // A null id with arguments means the key was missing; the no-arguments case was already
        // handled in onCreate, so the toast is not shown twice.
        if (videoID != null) {
            // Initializing video player with developer key
            initialize(GaldanoManager.getGoogleApiKey(getActivity()), new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                    CLog.i("Axeso5", "onInitializationSuccess()");

                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                    // Load the video unless the player restored its previous state
                    if (!wasRestored) {
                        // Starts playback at 0 milliseconds.
                        player.loadVideo(videoID, 0);
                    }
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                    CLog.e("Axeso5", "onInitializationFailure(): " + result.toString());

                    if (result.isUserRecoverableError()) {
                        // For user-recoverable errors the fragment stays open behind the dialog.
                        result.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
                    } else {
                        String errorMessage = String.format(getString(R.string.error_game_detail_video_playback), result.toString());
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        // Pops immediately here, while the missing-id paths use the deferred
                        // popBackStack.
                        getActivity().getSupportFragmentManager().popBackStackImmediate(); // Close fragment
                    }
                }
            });
        } else if (getArguments() != null) {
            Toast.makeText(getActivity(), getString(R.string.error_game_detail_video_id_not_found), Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack(); // Close fragment once the running transaction is done
        }

        // The player's view is returned in every case, even when the fragment is being popped.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, so back presses reach this fragment only
        // while it is started.
        GaldanoManager.backButtonSubject.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GaldanoManager.backButtonSubject.unregister(this);
    }

    @Override
    public boolean managedBackButton() {
        if (FrameManager.getInstance().isDrawerOpen()) {
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, false, true);
        } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            return false;
        }

        return true;
    }
}
