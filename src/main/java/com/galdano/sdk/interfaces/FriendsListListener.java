/*
 * Delivers a list of friends as users, or else an error message.
 */
package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoUser;

import java.util.List;

public interface FriendsListListener {
    void onSuccess(List<GaldanoUser> friends);

    void onError(String errorMessage);
}
