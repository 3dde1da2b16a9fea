/*
 * Gson model of a SKU details entry; the annotations map Play's snake_case keys, such as
 * price_currency_code, onto camelCase fields.
 */
package com.galdano.sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of Google Play's SKU details list.
 */
public class SkuBundle {
    @SerializedName("productId")
    private String productId;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    /**
     * Play states prices in micros, a millionth of a unit: 1990000 means 1.99 of the currency in
     * priceCurrencyCode.
     */
    @SerializedName("price_amount_micros")
    private long priceAmountMicros;
    @SerializedName("price_currency_code")
    private String priceCurrencyCode;

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
