/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class FriendsListResponse extends BaseResponse {
    public FriendsListResponse(BaseResponse response) {
        super(response);
    }
}
