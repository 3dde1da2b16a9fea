/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class PendingGooglePlayTransactionResponse extends BaseResponse {
    public PendingGooglePlayTransactionResponse(BaseResponse response) {
        super(response);
    }
}
