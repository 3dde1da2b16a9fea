// Stand-in for the Supersonic mediation SDK's agent (plain replacement: the real SDK can't be had here).
// Init with an app key makes the offerwall / video available (reported on the main looper); an empty key
// fails. Showing only reports that the ad opened: no credits or rewards are ever made up here.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;

class SupersonicStandIn implements Supersonic {
    private static final String TAG = "Supersonic";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OfferwallListener offerwallListener;
    private RewardedVideoListener rewardedVideoListener;
    private boolean offerwallAvailable;
    private boolean rewardedVideoAvailable;

    @Override
    public void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    @Override
    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    @Override
    public boolean isOfferwallAvailable() {
        return offerwallAvailable;
    }

    @Override
    public void initOfferwall(Activity activity, final String appKey, String userId) {
        Log.i(TAG, "initOfferwall(" + appKey + ", " + userId + ")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                OfferwallListener l = offerwallListener;
                if (appKey == null || appKey.isEmpty()) {
                    if (l != null) l.onOfferwallInitFail(new SupersonicError("Offerwall init failed: missing app key"));
                    return;
                }
                offerwallAvailable = true;
                if (l != null) l.onOfferwallInitSuccess();
            }
        });
    }

    @Override
    public void showOfferwall() {
        Log.i(TAG, "showOfferwall");
        OfferwallListener l = offerwallListener;
        if (l == null) return;
        // The wall never closes here: onOfferwallClosed and the credit callbacks are never sent.
        if (offerwallAvailable) {
            l.onOfferwallOpened();
        } else {
            l.onOfferwallShowFail(new SupersonicError("Offerwall show failed: offerwall is not available"));
        }
    }

    @Override
    public boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    @Override
    public void initRewardedVideo(Activity activity, final String appKey, String userId) {
        Log.i(TAG, "initRewardedVideo(" + appKey + ", " + userId + ")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener l = rewardedVideoListener;
                if (appKey == null || appKey.isEmpty()) {
                    if (l != null) l.onRewardedVideoInitFail(new SupersonicError("Rewarded video init failed: missing app key"));
                    return;
                }
                rewardedVideoAvailable = true;
                if (l != null) {
                    l.onRewardedVideoInitSuccess();
                    l.onVideoAvailabilityChanged(true);
                }
            }
        });
    }

    @Override
    public void showRewardedVideo() {
        Log.i(TAG, "showRewardedVideo");
        RewardedVideoListener l = rewardedVideoListener;
        // A shown video only reports opened and started here, unlike real playback, which goes on
        // to end and close; onVideoEnd, onRewardedVideoAdClosed and onRewardedVideoAdRewarded are
        // never called.
        if (rewardedVideoAvailable && l != null) {
            l.onRewardedVideoAdOpened();
            l.onVideoStart();
        }
    }

    @Override
    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }
}
