/*
 * Wraps a BaseResponse, copying its status and message into this type.
 */
package com.galdano.sdk.models.responses;

public class GaldanoBundlesResponse extends BaseResponse {
    public GaldanoBundlesResponse(BaseResponse response) {
        super(response);
    }
}
