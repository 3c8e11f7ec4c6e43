// Stand-in for the Fino MATM SDK's set-up call: init records the application context and does
// nothing else (the card reader it would serve is not part of this build).
package com.finopaytech.finosdk.helpers;

import android.content.Context;

public final class FinoApplication {
    private static Context context;

    private FinoApplication() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
