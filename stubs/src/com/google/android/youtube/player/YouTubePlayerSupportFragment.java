// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (plain replacement: the real
// API can't be had here). The player is a renderer stand-in: a black view whose text names the loaded
// video. Initialization is reported on the main looper, as the real player does it asynchronously.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    /** The stand-in player: it shows the id of the loaded video. */
    public static class StandInPlayer implements YouTubePlayer {
        private final TextView screen;

        StandInPlayer(TextView screen) {
            this.screen = screen;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            screen.setText("Video: " + videoId);
        }
    }

    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        TextView screen = new TextView(inflater.getContext());
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        root.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final StandInPlayer p = new StandInPlayer(screen);

        final YouTubePlayer.OnInitializedListener l = listener;
        if (l != null) {
            final boolean keyValid = developerKey != null && !developerKey.isEmpty();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if (keyValid) {
                        l.onInitializationSuccess(YouTubePlayerSupportFragment.this, p, false);
                    } else {
                        l.onInitializationFailure(YouTubePlayerSupportFragment.this,
                                YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                    }
                }
            });
        }
        return root;
    }
}
