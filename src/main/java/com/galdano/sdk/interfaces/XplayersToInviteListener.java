/*
 * Delivers the users who can be invited, or else an error message.
 */
package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoUser;

import java.util.List;

public interface XplayersToInviteListener {
    void onSuccess(List<GaldanoUser> xplayers);

    void onError(String errorMessage);
}
