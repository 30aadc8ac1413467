// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry). Only the call the app
// makes (SLApplication: Fabric.with(Context, Kit...)); it keeps the kits it was started with and sends
// nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /**
     * Starts Fabric with the given kits once per process; later calls return the first instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(Arrays.asList(kits));
        }
        return singleton;
    }
}
