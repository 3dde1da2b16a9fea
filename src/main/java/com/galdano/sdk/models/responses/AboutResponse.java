/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class AboutResponse extends BaseResponse {
    public AboutResponse(BaseResponse response) {
        super(response);
    }
}
