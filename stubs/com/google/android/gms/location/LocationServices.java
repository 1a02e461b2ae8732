// Stand-in for Google Play services' location entry point, which lives in the Play services app
// that a device has and this host lacks. Only the member that SosHelper calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
