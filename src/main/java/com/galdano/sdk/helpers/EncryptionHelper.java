package com.galdano.sdk.helpers;

import java.security.MessageDigest;

/**
 * The developer payload of a Google Play purchase: SHA-256 of nickname + product id + secret, so
 * a purchase can be checked to belong to this user and product.
 */
public class EncryptionHelper {
    private static final String SECRET = "galdano-sdk-payload";

    public static String getSecret() {
        return SECRET;
    }

    /**
     * Lowercase hex SHA-256 of the text.
     */
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean validateEncryptedToken(String nickname, String productId, String encryptedToken) {
        return encryptedToken != null && encryptedToken.equals(encrypt(nickname + productId + SECRET));
    }
}
