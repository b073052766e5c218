/*
 * Stand-in for Google Maps (com.google.android.gms.maps), written for this project: nothing to
 * initialise; answers ConnectionResult.SUCCESS.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        // Always SUCCESS here.
        return ConnectionResult.SUCCESS;
    }
}
