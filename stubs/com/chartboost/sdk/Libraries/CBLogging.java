// Stand-in for Chartboost's CBLogging (no Chartboost here); a(tag, message) is the SDK's own name for its debug log.
package com.chartboost.sdk.Libraries;

import android.util.Log;

public final class CBLogging {
    private CBLogging() {
    }

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
