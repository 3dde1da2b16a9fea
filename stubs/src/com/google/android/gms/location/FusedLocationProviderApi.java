// Stand-in for Google Play services' FusedLocationProviderApi (plain replacement: the real SDK can't be had here).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
