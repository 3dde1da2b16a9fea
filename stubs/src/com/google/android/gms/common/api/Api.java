// Stand-in for Google Play services' Api marker (plain replacement: the real SDK can't be had here).
package com.google.android.gms.common.api;

public final class Api<O> {
}
