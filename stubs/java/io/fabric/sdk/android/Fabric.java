/*
 * Stand-in for Fabric (io.fabric.sdk.android), written for this project: the crash-reporting
 * service is not used here, so with(...) starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Kits are ignored here; the real Fabric starts them.
        return new Fabric();
    }
}
