/*
 * Hands back the username the user picked.
 */
package com.galdano.sdk.interfaces;

public interface UsernameChooserListener {
    void onUsernameSelected(String username);
}
