package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoUser;

public interface OnUserStatusChangeListener {
    /**
     * A null user is a guest.
     */
    void loggedIn(GaldanoUser user);

    void loggedOut();

    void unauthorized(String errorMessage);
}
