/*
 * Hears when the game resumes, pauses or stops.
 */
package com.galdano.sdk.interfaces;

public interface OnGameStatusChangeListener {
    void gameResumed();

    void gamePaused();

    void gameStopped();
}
