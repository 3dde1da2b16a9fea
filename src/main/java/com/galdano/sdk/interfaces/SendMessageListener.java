/*
 * Reports a sent message's result, or else an error message.
 */
package com.galdano.sdk.interfaces;

public interface SendMessageListener {
    void onSuccess(String message);

    void onError(String errorMessage);
}
