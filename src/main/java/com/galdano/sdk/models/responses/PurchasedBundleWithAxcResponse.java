/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class PurchasedBundleWithAxcResponse extends BaseResponse {
    public PurchasedBundleWithAxcResponse(BaseResponse response) {
        super(response);
    }
}
