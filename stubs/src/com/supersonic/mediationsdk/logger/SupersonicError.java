// Stand-in for the Supersonic mediation SDK's SupersonicError (plain replacement: the real SDK can't be had here).
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
    private final String errorMessage;

    public SupersonicError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
