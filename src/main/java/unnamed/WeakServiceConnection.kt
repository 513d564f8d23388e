/*
 * Forwards service connect and disconnect callbacks to a weakly held callback, dropping them once
 * that callback has been collected.
 */
package unnamed

import android.content.ComponentName

import java.lang.ref.WeakReference

class WeakServiceConnection(serviceConnectionCallback: Callback2) : d4() {

    /**
     * Held weakly, so this connection doesn't keep the callback alive.
     */
    private val callbackRef: WeakReference<Callback2> = WeakReference(serviceConnectionCallback)

    override fun a(name: ComponentName, client: b4) {
        callbackRef.get()?.onResult(client)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        callbackRef.get()?.onCancel()
    }
}
