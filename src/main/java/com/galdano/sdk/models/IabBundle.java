/*
 * Gson model with no @SerializedName, so each field name must match its JSON key exactly, as
 * orderId or purchaseToken. The public static gson is one parser shared by every caller.
 */
package com.galdano.sdk.models;

import com.google.gson.Gson;

/**
 * A Google Play purchase, as the INAPP_PURCHASE_DATA JSON describes it.
 */
public class IabBundle {
    public static final Gson gson = new Gson();

    private String orderId;
    private String productId;
    private String developerPayload;
    private String purchaseToken;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
