/*
 * Delivers a list of bundles, or else an error message.
 */
package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoBundle;

import java.util.List;

public interface GaldanoBundleListener {
    void onSuccess(List<GaldanoBundle> bundles);

    void onError(String message);
}
