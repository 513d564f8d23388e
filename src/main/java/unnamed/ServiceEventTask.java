/*
 * Sends one event for an app ID to the service obtained from MeasurementHost, and always hands the
 * resulting bytes to callback through the host's dispatcher.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzaq;

public final class ServiceEventTask implements Runnable {
    public final MeasurementHost measurementService;

    public final zzaq event;

    public final String appId;

    public final ResultCallback callback;

    public ServiceEventTask(MeasurementHost measurementService, zzaq event, String appId, ResultCallback callback) {
        this.measurementService = measurementService;
        this.event = event;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
     public final void run() {
        byte[] bytes = null;
        try {
            MeasurementService service = MeasurementHost.getService(measurementService);
            // Returning here still runs the finally block, so the callback receives null.
            if (service == null) {
                measurementService.getLogger().error().log("Discarding data. Failed to send event to service to bundle");
                return;
            }
            bytes = service.sendEvent(this.event, this.appId);
            // Runs only after a successful send; a RemoteException skips the release.
            MeasurementHost.releaseService(measurementService);
        } catch(RemoteException e) {
            measurementService.getLogger().error().log("Failed to send event to the service to bundle", e);
        } finally {
            // Runs on every path, with bytes still null after a missing service or a
            // RemoteException.
            measurementService.getDispatcher().deliver(this.callback, bytes);
        }
    }
}
