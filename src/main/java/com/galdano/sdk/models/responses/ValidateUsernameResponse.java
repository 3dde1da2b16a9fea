/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class ValidateUsernameResponse extends BaseResponse {
    public ValidateUsernameResponse(BaseResponse response) {
        super(response);
    }
}
