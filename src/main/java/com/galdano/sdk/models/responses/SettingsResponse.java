/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class SettingsResponse extends BaseResponse {
    public SettingsResponse(BaseResponse response) {
        super(response);
    }
}
