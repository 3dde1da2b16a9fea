/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class FacebookSignInResponse extends BaseResponse {
    public FacebookSignInResponse(BaseResponse response) {
        super(response);
    }
}
