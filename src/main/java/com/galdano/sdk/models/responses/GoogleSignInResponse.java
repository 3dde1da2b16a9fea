/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class GoogleSignInResponse extends BaseResponse {
    public GoogleSignInResponse(BaseResponse response) {
        super(response);
    }
}
