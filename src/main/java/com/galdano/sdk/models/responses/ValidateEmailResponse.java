/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class ValidateEmailResponse extends BaseResponse {
    public ValidateEmailResponse(BaseResponse response) {
        super(response);
    }
}
