/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class RedeemUrlResponse extends BaseResponse {
    public RedeemUrlResponse(BaseResponse response) {
        super(response);
    }
}
