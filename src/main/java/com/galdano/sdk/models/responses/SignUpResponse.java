/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class SignUpResponse extends BaseResponse {
    public SignUpResponse(BaseResponse response) {
        super(response);
    }
}
