/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class RecoverPasswordResponse extends BaseResponse {
    public RecoverPasswordResponse(BaseResponse response) {
        super(response);
    }
}
