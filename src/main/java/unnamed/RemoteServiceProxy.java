/*
 * Binder client base: createRequestParcel starts a request with the interface token, and
 * transactAndRead sends it and returns the reply, which the caller must recycle.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy implements IInterface {
    public final IBinder binder;
    public final String interfaceDescriptor;

    public RemoteServiceProxy(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    public final Parcel createRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.interfaceDescriptor);
        return obtain;
    }

    public final Parcel transactAndRead(int code, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        RuntimeException e = null;
        try {
            this.binder.transact(code, parcel, obtain, 0);
            // readException rethrows an exception the remote side wrote into the reply, so a
            // service failure surfaces here.
            obtain.readException();
        } catch (RuntimeException e2) {
            e = e2;
        } finally {
            // The request is always recycled, on success or failure, so callers must not reuse it.
            parcel.recycle();
        }
        if (e == null) {
            return obtain;
        }
        // On failure the reply is also recycled before the exception is rethrown.
        obtain.recycle();
        throw e;
    }
}
