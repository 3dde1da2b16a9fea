package com.galdano.sdk.models;

import java.util.List;

/**
 * Free usernames the server offers in place of a taken one.
 */
public class UserRandomSuggestions {
    private List<String> suggested;

    public List<String> getSuggested() {
        return suggested;
    }

    public String[] getSuggestedArray() {
        return suggested.toArray(new String[suggested.size()]);
    }
}
