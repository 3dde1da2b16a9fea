package com.galdano.sdk.models;

/**
 * The username the server proposes for a new social account.
 */
public class UserNameSuggestion {
    private String suggestedId;

    public String getSuggestedId() {
        return suggestedId;
    }
}
