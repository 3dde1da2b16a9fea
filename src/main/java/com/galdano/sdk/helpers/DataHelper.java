package com.galdano.sdk.helpers;

import android.util.Patterns;

import java.util.Locale;

/**
 * Checks of what the user types, made before anything is sent.
 */
public class DataHelper {
    public static final int USERNAME_MIN_LENGTH = 4;
    public static final int USERNAME_MAX_LENGTH = 12;
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * 4 to 12 letters, digits or underscores.
     */
    public static boolean validateUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9_]{" + USERNAME_MIN_LENGTH + "," + USERNAME_MAX_LENGTH + "}");
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 6 characters, and the repeat the same.
     */
    public static boolean validatePassword(String password, String repeatPassword) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH && password.equals(repeatPassword);
    }

    /**
     * Two decimals, as "4.99".
     */
    public static String roundFloat(float value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
