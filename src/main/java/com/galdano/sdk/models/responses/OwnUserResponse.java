/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class OwnUserResponse extends BaseResponse {
    public OwnUserResponse(BaseResponse response) {
        super(response);
    }
}
