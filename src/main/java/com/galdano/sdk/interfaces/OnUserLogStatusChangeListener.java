package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoUser;

/**
 * Replaced by OnUserStatusChangeListener, which also hears about unauthorized users.
 */
@Deprecated
public interface OnUserLogStatusChangeListener {
    void loggedIn(GaldanoUser user);

    void loggedOut();
}
