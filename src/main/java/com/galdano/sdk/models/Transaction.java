package com.galdano.sdk.models;

/**
 * The server's record of a finished purchase.
 */
public class Transaction {
    private String xPlayTransactionId;
    private long credits;

    public String getxPlayTransactionId() {
        return xPlayTransactionId;
    }

    public long getCredits() {
        return credits;
    }
}
