// Stand-in for Facebook's Stetho debug bridge: no Chrome DevTools here, nothing to do.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {
    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
