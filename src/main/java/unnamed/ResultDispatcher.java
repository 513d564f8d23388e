/*
 * A Runnable that captures an owner and a payload so that zzdna.b(owner, payload) can run later,
 * on whatever thread runs it.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzdlq;
import com.google.android.gms.internal.ads.zzdna;

public final class ResultDispatcher implements Runnable {
    public final zzdna owner;
    public final zzdlq payload;

    public ResultDispatcher(zzdna owner, zzdlq payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        zzdna.b(this.owner, this.payload);
    }
}
