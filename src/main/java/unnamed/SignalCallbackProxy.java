/*
 * Client-side proxy for the signal callback Binder interface: each method packs its string
 * arguments into a parcel from the base class and sends them as a transaction.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignalCallbackProxy extends RemoteProxyBase implements SignalCallback {
  public SignalCallbackProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.ads.internal.signals.ISignalCallback");
  }

  @Override
  public final void onSignalGenerated(String adapterVersion, String signal)
    throws RemoteException {
    Parcel data = obtainParcel();
    data.writeString(adapterVersion);
    data.writeString(signal);
    // The first call code selects onSignalGenerated; the remote side must read the two strings in
    // this same order.
    transact(IBinder.FIRST_CALL_TRANSACTION, data);
  }

  @Override
  public final void onSignal(String error)
    throws RemoteException {
    Parcel data = obtainParcel();
    data.writeString(error);
    // The code one above the first selects onSignal on the remote side.
    transact(IBinder.FIRST_CALL_TRANSACTION+1, data);
  }
}
