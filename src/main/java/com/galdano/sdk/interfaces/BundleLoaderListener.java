package com.galdano.sdk.interfaces;

/**
 * Tells when one Google Play lookup of bundle details has ended.
 */
public interface BundleLoaderListener {
    void onSuccess();

    void onError();
}
