/*
 * Wraps one standard-size AdView in a FrameLayout so it can be placed like any view. The
 * constructor requests the ad at once, and the host forwards pause, resume and destroy to the
 * AdView.
 */
package com.galdano.sdk.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad of the given ad unit, requested when it is made.
 */
public class GaldanoBanner extends FrameLayout {
    private AdView adView;

    public GaldanoBanner(Context context, String adUnitId) {
        super(context);
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        // The AdView becomes a child before loadAd runs, so whatever loads appears inside this
        // layout.
        addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}
