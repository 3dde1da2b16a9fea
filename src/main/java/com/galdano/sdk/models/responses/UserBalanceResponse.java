/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class UserBalanceResponse extends BaseResponse {
    public UserBalanceResponse(BaseResponse response) {
        super(response);
    }
}
