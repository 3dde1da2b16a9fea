package com.galdano.sdk.maps;

public class LocationUtils {
    public interface LocationListener {
        /**
         * code is an ISO 3166 country code, as "US".
         */
        void locationIsReady(String code);
    }
}
