// Stand-in for Google Play services' GoogleSignInApi (plain replacement: the real SDK can't be had here).
// The sign-in intent is answered by the host (a run or test); the result is read from the intent it returns,
// extras "googleSignInAccountId", "googleSignInAccountEmail", "googleSignInAccountIdToken".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "googleSignInAccountId";
    public static final String EXTRA_EMAIL = "googleSignInAccountEmail";
    public static final String EXTRA_ID_TOKEN = "googleSignInAccountIdToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
        if (id == null || id.isEmpty()) {
            return new GoogleSignInResult(null, new Status(12501, "sign-in cancelled or failed"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account, new Status(0, "success"));
    }
}
