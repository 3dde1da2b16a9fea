package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoUser;

public interface GaldanoUserListener {
    /**
     * The user is null when nobody is signed in.
     */
    void onSuccess(GaldanoUser user);

    void onError(String message);
}
