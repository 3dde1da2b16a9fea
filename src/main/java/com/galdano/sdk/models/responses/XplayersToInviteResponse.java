/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class XplayersToInviteResponse extends BaseResponse {
    public XplayersToInviteResponse(BaseResponse response) {
        super(response);
    }
}
