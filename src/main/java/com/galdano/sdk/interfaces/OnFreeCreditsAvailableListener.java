/*
 * Hears that free credits are available, with the amount given as text.
 */
package com.galdano.sdk.interfaces;

public interface OnFreeCreditsAvailableListener {
    void creditsAvailable(String amount);
}
