package com.galdano.sdk.utils;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * CLog writes only while this is true; GaldanoApiClient sets it from the developmentMode
     * meta-data.
     */
    public static boolean LOG = false;

    public static final List<String> FACEBOOK_PERMISSIONS_READ = Arrays.asList("public_profile", "email");
}
