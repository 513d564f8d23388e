/*
 * Base for a client that receives ConnectionApi callbacks and exposes the eventual stream through
 * streamFuture. A failed connection completes that future exceptionally, and disconnect tears the
 * client down while holding lock.
 */
package unnamed;

import android.os.Binder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.ads.zzaqx;
import com.google.android.gms.internal.ads.zzcjv;

import java.io.InputStream;

public abstract class RemoteServiceConnection implements ConnectionApi.ConnectionCallbacks, ConnectionApi.ConnectionFailedListener {
    public final ResultFuture<InputStream> streamFuture = new ResultFuture<>();
    public ConnectionClient connectionClient;
    public final Object lock = new Object();
    public boolean connecting = false;
    public boolean disconnected = false;
    public zzaqx remoteService;

    @Override
    public void onConnectionSuspended(int i) {
        Log2.log("Cannot connect to remote service, fallback to local instance.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log2.log("Disconnected from remote ad request service.");
        // Setting an exception, instead of leaving streamFuture pending, lets anyone waiting on it
        // stop waiting.
        this.streamFuture.setException(new zzcjv(0));
    }

    public final void disconnect() {
        synchronized (this.lock) {
            // The flag is set before teardown while lock is held, so code synchronizing on lock
            // sees it.
            this.disconnected = true;
            if (this.connectionClient.isConnected() || this.connectionClient.isConnecting()) {
                this.connectionClient.disconnect();
            }
            // Flushes binder commands queued by this thread so the disconnect reaches the other
            // process promptly.
            Binder.flushPendingCommands();
        }
    }
}
