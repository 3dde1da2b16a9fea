// Stand-in for the Supersonic mediation SDK's Supersonic agent interface (plain replacement: the real SDK
// can't be had here).
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

public interface Supersonic {
    void setOfferwallListener(OfferwallListener listener);

    void setRewardedVideoListener(RewardedVideoListener listener);

    boolean isOfferwallAvailable();

    void showOfferwall();

    void initOfferwall(Activity activity, String appKey, String userId);

    boolean isRewardedVideoAvailable();

    void showRewardedVideo();

    void initRewardedVideo(Activity activity, String appKey, String userId);

    void onResume(Activity activity);

    void onPause(Activity activity);
}
