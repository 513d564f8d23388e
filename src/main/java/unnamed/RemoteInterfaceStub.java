/*
 * Binder-side base that registers itself as the local implementation of the named interface and
 * routes incoming transactions. Codes above the user call range go to the standard Binder
 * handling. Other codes have their interface token checked and are then handed to
 * dispatchTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceStub
    extends Binder
    implements IInterface {

  public RemoteInterfaceStub(String interfaceName) {
    attachInterface(this, interfaceName);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean isBaseCode;
    if (code > 0xffffff) { // above LAST_CALL_TRANSACTION
      isBaseCode = super.onTransact(code, data, reply, flags);
    } else {
      // Parcel.enforceInterface throws SecurityException when the caller wrote a different
      // interface descriptor, so mismatched calls never reach dispatch.
      data.enforceInterface(getInterfaceDescriptor());
      isBaseCode = false;
    }
    if (isBaseCode) {
      return true;
    }
    return dispatchTransaction(code, data, reply, flags);
  }

  public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    throw null;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }
}
