/*
 * Hosts a screen with two buttons, one for an offerwall and one for a rewarded video, both served
 * by the shared Supersonic mediation agent. onCreate fetches that agent, registers this fragment
 * as its offerwall and video listener, and puts the device UID and game id into the custom
 * parameters of both ad types. onCreateView wires the buttons and starts loading videos, with a
 * loader shown until onVideoAvailabilityChanged reports true. An offerwall click shows the wall
 * when it is available; otherwise it starts initialization, and onOfferwallInitSuccess then opens
 * the wall. Resume and pause are forwarded to the agent, and onDestroy clears both listeners.
 */
package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.SessionManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.utils.CLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to show Offerwall and Video Ads from Supersonic
 */
public class SupersonicFragment extends BaseFragment implements OfferwallListener, RewardedVideoListener {

    /**
     * Set in onCreate; the click handlers, the initial video check in onCreateView and the
     * callbacks all assume it is already set.
     */
    private Supersonic mMediationAgent;
    /**
     * The current session user's nickname, read once in onCreate and passed as the user id to both
     * init calls.
     */
    private String mUserId;
    /**
     * Visible while videos are still loading; only onVideoAvailabilityChanged(true) hides it
     * again.
     */
    private ProgressBar videoLoader;

    public static SupersonicFragment newInstance(Bundle args) {
        SupersonicFragment myFragment = new SupersonicFragment();
        if (args != null) {
            myFragment.setArguments(args); // Send bundle to fragment as arguments
        }
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only at creation, so a nickname change after this point is not used by this
        // fragment's init calls.
        mUserId = SessionManager.getInstance().getSession().getUser().getGaldanoNickname();

        mMediationAgent = SupersonicFactory.getInstance();
        mMediationAgent.setOfferwallListener(this);
        mMediationAgent.setRewardedVideoListener(this);

        // Custom parameters sent with offerwall and video requests
        Map<String, String> customParams = new HashMap<>();
        // The same map is given to both the offerwall and the video config before any init call in
        // onCreateView, so requests started from this fragment carry both keys.
        customParams.put("UDID", Helpers.getUid(getActivity().getApplicationContext()));
        customParams.put("gameId", GaldanoManager.getGameId(getActivity()));
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(customParams);
        SupersonicConfig.getConfigObj().setRewardedVideoCustomParams(customParams);

        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // onCreateView runs again each time the view is recreated, for example on return from the
        // back stack, so each recreation counts as a new page view.
        AnalyticsManager.trackPageView(getActivity().getApplicationContext(), "SDK - Offerwall");

        View rootView = inflater.inflate(R.layout.supersonic, container, false);

        videoLoader = rootView.findViewById(R.id.videoLoader);

        // Show the offerwall if ready, otherwise initialize it (it is shown once initialized)
        LinearLayout seeOfferWall = rootView.findViewById(R.id.seeOfferWall);
        seeOfferWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the wall is not ready, the click only starts initialization. The wall is
                // then opened in onOfferwallInitSuccess, which tracks the same event, so each
                // opened wall is counted once on either path.
                if (mMediationAgent.isOfferwallAvailable()) {
                    AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Offerwall", "Click", "Offerwall offer", 0L);
                    mMediationAgent.showOfferwall();
                } else {
                    // Every click while the wall is unavailable calls initOfferwall again.
                    mMediationAgent.initOfferwall(getActivity(), GaldanoManager.getSupersonicKey(getActivity().getApplicationContext()), mUserId);
                }
            }
        });

        LinearLayout seeVideo = rootView.findViewById(R.id.seeVideo);
        seeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is initialized here; this button relies on the video init started when
                // the view was created.
                if (mMediationAgent.isRewardedVideoAvailable()) {
                    AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Offerwall", "Click", "Offerwall video", 0L);
                    mMediationAgent.showRewardedVideo();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.supersonic_videos_loading), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Start loading videos and show the loader until they are available
        if (!mMediationAgent.isRewardedVideoAvailable()) {
            // Skipped when videos are already available, so the loader keeps its layout
            // visibility. If availability later drops, nothing shows the loader again.
            mMediationAgent.initRewardedVideo(getActivity(), GaldanoManager.getSupersonicKey(getActivity().getApplicationContext()), mUserId);
            videoLoader.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Call method from main class to update UI title
        FrameManager.getInstance().setToolbarTitle(getString(R.string.supersonic_title));

        // The agent is assigned in onCreate, so the null check only matters if that assignment did
        // not happen.
        if (mMediationAgent != null) mMediationAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the onResume forwarding, so the agent sees the same pause/resume cycle as
        // the fragment.
        if (mMediationAgent != null) mMediationAgent.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The agent is shared, so it must not keep calling this fragment once it is gone.
        mMediationAgent.setOfferwallListener(null);
        mMediationAgent.setRewardedVideoListener(null);
    }

    //
    //  Offerwall callbacks
    //

    @Override
    public void onOfferwallInitSuccess() {
        // Logged under the "Axeso5" tag, like every callback in this class.
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallInitSuccess()");
        // Once the user has left the screen, the wall is neither counted nor opened.
        if (getActivity() == null) return;
        AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Offerwall", "Click", "Offerwall offer", 0L);
        // Completes the click that started initialization: the user asked for the wall, so it
        // opens as soon as it is ready.
        mMediationAgent.showOfferwall();
    }

    @Override
    public void onOfferwallInitFail(SupersonicError err) {
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallInitFail()");
        // Only shows the SDK's message. A later click on the offerwall button tries initialization
        // again.
        DialogHelper.showErrorMessage(getActivity(), null, err.getErrorMessage());
    }

    @Override
    public void onOfferwallOpened() {
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallOpened()");
    }

    @Override
    public void onOfferwallClosed() {
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallClosed()");
    }

    @Override
    public void onOfferwallShowFail(SupersonicError err) {
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallShowFail()");
        // Shows the SDK's message when the wall cannot be displayed.
        DialogHelper.showErrorMessage(getActivity(), null, err.getErrorMessage());
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        CLog.i("Axeso5", "Supersonic SDK: onOfferwallAdCredited()");

        // The dialog is shown only while an activity is attached and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.supersonic_reward_soon));
        }

        // Returns false for every credit notification, whatever the amounts.
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError err) {
        // Only logged; the user is not notified.
        CLog.i("Axeso5", "Supersonic SDK: onGetOfferwallCreditsFail()");
    }

    //
    //  Video Ads callbacks
    //

    @Override
    public void onRewardedVideoInitSuccess() {
        // Only logged. The loader waits for onVideoAvailabilityChanged rather than for init
        // success.
        CLog.i("Axeso5", "Supersonic SDK: onRewardedVideoInitSuccess()");
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError err) {
        CLog.i("Axeso5", "Supersonic SDK: onRewardedVideoInitFail()");
        // The loader is not hidden on failure, and the video button keeps showing the loading
        // toast.
        DialogHelper.showErrorMessage(getActivity(), null, err.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdOpened() {
        CLog.i("Axeso5", "Supersonic SDK: onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        CLog.i("Axeso5", "Supersonic SDK: onRewardedVideoAdClosed()");
    }

    @Override
    public void onVideoAvailabilityChanged(boolean available) {
        CLog.i("Axeso5", "Supersonic SDK: onVideoAvailabilityChanged()");
        // A false value is ignored, so the loader is never shown again from here.
        if (available && getActivity() != null) {
            // The view change is posted to the UI thread because the caller's thread is not
            // guaranteed. Only true changes the loader, and only while the screen is attached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread and touches the view field set in onCreateView.
                    videoLoader.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onVideoStart() {
        CLog.i("Axeso5", "Supersonic SDK: onVideoStart()");
    }

    @Override
    public void onVideoEnd() {
        CLog.i("Axeso5", "Supersonic SDK: onVideoEnd()");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        CLog.i("Axeso5", "Supersonic SDK: onRewardedVideoAdRewarded()");

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The dialog only informs the user; this method itself grants nothing.
            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.supersonic_reward_soon));
        }
    }
}
