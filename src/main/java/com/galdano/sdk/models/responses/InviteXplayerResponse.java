/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class InviteXplayerResponse extends BaseResponse {
    public InviteXplayerResponse(BaseResponse response) {
        super(response);
    }
}
