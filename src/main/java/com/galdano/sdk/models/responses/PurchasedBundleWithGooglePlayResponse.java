/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class PurchasedBundleWithGooglePlayResponse extends BaseResponse {
    public PurchasedBundleWithGooglePlayResponse(BaseResponse response) {
        super(response);
    }
}
