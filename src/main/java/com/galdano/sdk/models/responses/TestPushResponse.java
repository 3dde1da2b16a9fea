package com.galdano.sdk.models.responses;

public class TestPushResponse extends BaseResponse {
    public TestPushResponse(BaseResponse response) {
        super(response);
    }
}
