/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served by any registry here): with() starts none
 * of the kits it is given; no report of any kind leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /** Later calls return the instance made by the first call, as the real Fabric does. */
    public static synchronized Fabric with(Context context, Kit<?>... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
