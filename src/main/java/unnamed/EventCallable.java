/*
 * Deferred task that checks that the owner's controller is initialized when called, then returns
 * the bytes its event bundler produces for the event and origin.
 */
package unnamed;

import com.google.android.gms.measurement.internal.zzaq;

import java.util.concurrent.Callable;

public final class EventCallable implements Callable<byte[]> {
    public final MeasurementHost owner;
    public final zzaq event;
    public final String origin;

    public EventCallable(MeasurementHost owner, zzaq event, String origin) {
        this.owner = owner;
        this.event = event;
        this.origin = origin;
    }

    @Override
    public final byte[] call() throws Exception {
        // This runs first, so bundling happens only after the check returns.
        MeasurementHost.controllerOf(this.owner).checkInitialized();
        return MeasurementHost.controllerOf(this.owner).getEventBundler().bundleEvent(this.event, this.origin);
    }
}
