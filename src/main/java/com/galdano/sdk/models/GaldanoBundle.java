/*
 * Parcelable, so a bundle can be passed between components through an Intent or Bundle. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and Android
 * rebuilds instances through CREATOR. Setters exist only for the four values Play may replace, so
 * productId, credits, axPrice and productType stay as first received.
 */
package com.galdano.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bundle of game credits on sale. The server gives all fields; Google Play's SKU details may
 * replace title, description, price and currency. productType 2 marks a subscription.
 */
public class GaldanoBundle implements Parcelable {
    private String productId;
    private String title;
    private String description;
    private long credits;
    private long axPrice;
    private float price;
    private String currency;
    private int productType;

    /**
     * The read order must mirror writeToParcel exactly. If a field were added after title in only
     * one of the two methods, description and every later field would be read from the wrong
     * bytes.
     */
    protected GaldanoBundle(Parcel in) {
        productId = in.readString();
        title = in.readString();
        description = in.readString();
        credits = in.readLong();
        axPrice = in.readLong();
        price = in.readFloat();
        currency = in.readString();
        productType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(credits);
        dest.writeLong(axPrice);
        dest.writeFloat(price);
        dest.writeString(currency);
        dest.writeInt(productType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild bundles; newArray builds
     * the typed arrays used for parcelled lists.
     */
    public static final Creator<GaldanoBundle> CREATOR = new Creator<GaldanoBundle>() {
        @Override
        public GaldanoBundle createFromParcel(Parcel in) {
            return new GaldanoBundle(in);
        }

        @Override
        public GaldanoBundle[] newArray(int size) {
            return new GaldanoBundle[size];
        }
    };

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCredits() {
        return credits;
    }

    public long getAxPrice() {
        return axPrice;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getProductType() {
        return productType;
    }
}
