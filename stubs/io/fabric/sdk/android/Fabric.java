// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry): with() keeps
// the context and the kits it is given and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Unlike Fabric, replaced on every call.
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
