/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class SignInResponse extends BaseResponse {
    public SignInResponse(BaseResponse response) {
        super(response);
    }
}
