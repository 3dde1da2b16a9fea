/*
 * Gson model of a user. The @SerializedName annotations tie fields to the JSON keys "id",
 * "nickname" and the others, so Java names can change but keys cannot. balance is the only field
 * with a setter, so local balance updates can be saved without a new server read.
 */
package com.galdano.sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * A Galdano player as the server describes it.
 */
public class GaldanoUser {
    @SerializedName("id")
    private String galdanoId;
    @SerializedName("nickname")
    private String galdanoNickname;
    @SerializedName("avatarUrl")
    private String avatarUrl;
    @SerializedName("email")
    private String email;
    @SerializedName("balance")
    private long balance;

    public String getGaldanoId() {
        return galdanoId;
    }

    public String getGaldanoNickname() {
        return galdanoNickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }
}
