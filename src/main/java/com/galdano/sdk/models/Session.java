package com.galdano.sdk.models;

/**
 * What a sign-in answers: the token sent with every request, the user, and an optional message
 * for the user.
 */
public class Session {
    private String token;
    private GaldanoUser user;
    private String message;

    public String getToken() {
        return token;
    }

    public GaldanoUser getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The user as the game sees it.
     */
    public GaldanoUser getPublicUser() {
        return user;
    }
}
