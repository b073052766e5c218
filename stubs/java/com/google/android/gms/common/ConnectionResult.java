/*
 * Stand-in for Google Play services (com.google.android.gms.common), written for this project:
 * the services app is a host program Robolectric lacks. Only the constant the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
