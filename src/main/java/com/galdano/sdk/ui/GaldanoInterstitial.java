/*
 * Holds one InterstitialAd for an ad unit and asks for an ad as soon as it is made. isReady
 * reports whether a loaded ad is waiting, show displays it, and requestNewInterstitial loads
 * another. The listener passed to setAdListener hears the load, open and close events.
 */
package com.galdano.sdk.ui;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A full-screen ad of the given ad unit. The first ad is requested when it is made.
 */
public class GaldanoInterstitial {
    private InterstitialAd interstitialAd;

    public GaldanoInterstitial(Context context, String adUnitId) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        requestNewInterstitial();
    }

    public void setAdListener(AdListener adListener) {
        interstitialAd.setAdListener(adListener);
    }

    public boolean isReady() {
        return interstitialAd.isLoaded();
    }

    public void requestNewInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void show() {
        interstitialAd.show();
    }
}
