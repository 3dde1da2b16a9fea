/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class GameAccessResponse extends BaseResponse {
    public GameAccessResponse(BaseResponse response) {
        super(response);
    }
}
