/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class NotificationsResponse extends BaseResponse {
    public NotificationsResponse(BaseResponse response) {
        super(response);
    }
}
