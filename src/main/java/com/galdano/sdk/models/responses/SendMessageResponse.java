/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class SendMessageResponse extends BaseResponse {
    public SendMessageResponse(BaseResponse response) {
        super(response);
    }
}
