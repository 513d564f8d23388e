// Stand-in for Firebase Performance's Trace: start/stop time the trace and log its duration.
package com.google.firebase.perf.metrics;

import android.util.Log;

public final class Trace {
    private final String name;
    private long startNanos;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        Log.v("FirebasePerformance", "trace " + name + ": " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
