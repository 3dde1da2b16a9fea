/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class RegisterDeviceResponse extends BaseResponse {
    public RegisterDeviceResponse(BaseResponse response) {
        super(response);
    }
}
