// Stand-in for the Facebook SDK's FacebookSdk (plain replacement: the real SDK can't be had here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
