/*
 * Reports an invitation's result message, or else an error message.
 */
package com.galdano.sdk.interfaces;

public interface InviteXplayerListener {
    void onSuccess(String message);

    void onError(String errorMessage);
}
