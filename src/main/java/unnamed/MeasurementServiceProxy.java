/*
 * Client-side binder proxy for the measurement service. Each call builds a data parcel with
 * newData, writes its arguments in a fixed order and sends the parcel with a numeric code. Calls
 * without a result go through transactNoResult. Calls that return a value use transactForReply,
 * read the reply and then recycle it. The code and the write order of each call must match what
 * the service side reads.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzkn;
import com.google.android.gms.measurement.internal.zzm;
import com.google.android.gms.measurement.internal.zzy;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementServiceProxy extends BinderProxy implements MeasurementService {
    public MeasurementServiceProxy(IBinder binder) {
        // This string goes to the parent as the interface descriptor, and the service side must
        // use the same one.
        super(binder, "com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    public final void logEvent(zzaq event, zzm request) throws RemoteException {
        // Code 1 writes the event parcelable, then the request.
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, event);
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(1, data);
    }

    @Override
    public final void beginAppSession(zzm request) throws RemoteException {
        // Code 6 writes the request only.
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(6, data);
    }

    @Override
    public final String getAppInstanceId(zzm request) throws RemoteException {
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, request);
        // Code 11 returns a reply holding one string, which is read before the reply is recycled.
        Parcel reply = transactForReply(11, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void removeAllUserData(zzm request) throws RemoteException {
        // Code 4 writes the request only.
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(4, data);
    }

    @Override
    public final void setUserProperty(zzkn property, zzm request) throws RemoteException {
        Parcel data = newData();
        // Code 2 writes the property first, then the request; swapping these writes would misalign
        // what the service reads.
        ParcelUtils.writeParcelable(data, property);
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(2, data);
    }

    @Override
    public final void logEventFromApp(zzaq event, String eventOrigin, String sourceApp) throws RemoteException {
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, event);
        // Code 5 writes the event, then the origin and the source app as strings.
        data.writeString(eventOrigin);
        data.writeString(sourceApp);
        transactNoResult(5, data);
    }

    @Override
    public final List<zzkn> getUserProperties(zzm request, boolean typeCastingEnabled) throws RemoteException {
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, request);
        // Code 7 writes the flag after the request, and the reply is a typed list of zzkn built
        // with its CREATOR.
        ParcelUtils.writeBoolean(data, typeCastingEnabled);
        Parcel reply = transactForReply(7, data);
        // The list is fully built before the reply is recycled.
        ArrayList list = reply.createTypedArrayList(zzkn.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final byte[] getEventsBytes(zzaq event, String origin) throws RemoteException {
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, event);
        data.writeString(origin);
        Parcel reply = transactForReply(9, data);
        // Code 9 returns a reply that carries one byte array.
        byte[] bytes = reply.createByteArray();
        reply.recycle();
        return bytes;
    }

    @Override
    public final void recordSessionEvent(long id, String key, String event, String origin) throws RemoteException {
        Parcel data = newData();
        // Code 10 writes the id as a long, then three strings in this order.
        data.writeLong(id);
        data.writeString(key);
        data.writeString(event);
        data.writeString(origin);
        transactNoResult(10, data);
    }

    @Override
    public final void setConditionalUserProperty(zzy property, zzm request) throws RemoteException {
        Parcel data = newData();
        // Code 12 writes the property, then the request; code 13 below takes only the property.
        ParcelUtils.writeParcelable(data, property);
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(12, data);
    }

    @Override
    public final void clearConditionalUserProperty(zzy property) throws RemoteException {
        Parcel data = newData();
        ParcelUtils.writeParcelable(data, property);
        transactNoResult(13, data);
    }

    @Override
    public final List<zzkn> getUserPropertiesByName(String packageName, String appNamespace, boolean typeCastingEnabled, zzm accountInfo) throws RemoteException {
        Parcel data = newData();
        // Code 14 writes two strings, the flag, then the account info parcelable, and the reply is
        // a zzkn list.
        data.writeString(packageName);
        data.writeString(appNamespace);
        ParcelUtils.writeBoolean(data, typeCastingEnabled);
        ParcelUtils.writeParcelable(data, accountInfo);
        Parcel reply = transactForReply(14, data);
        ArrayList list = reply.createTypedArrayList(zzkn.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final List<zzkn> getUserPropertiesByOrigin(String packageName, String appNamespace, String key, boolean typeCastingEnabled) throws RemoteException {
        // Code 15 has no zzm argument: it writes three strings, then the flag.
        Parcel data = newData();
        data.writeString(packageName);
        data.writeString(appNamespace);
        data.writeString(key);
        ParcelUtils.writeBoolean(data, typeCastingEnabled);
        Parcel reply = transactForReply(15, data);
        ArrayList list = reply.createTypedArrayList(zzkn.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final List<zzy> getConditionalUserProperties(String packageName, String appNamespace, zzm accountInfo) throws RemoteException {
        // Code 16 writes two strings, then the account info, and the reply is a list of zzy.
        Parcel data = newData();
        data.writeString(packageName);
        data.writeString(appNamespace);
        ParcelUtils.writeParcelable(data, accountInfo);
        Parcel reply = transactForReply(16, data);
        ArrayList list = reply.createTypedArrayList(zzy.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final List<zzy> getConditionalUserPropertiesByOrigin(String appNamespace, String firstOpenTimestamp, String sourceApp) throws RemoteException {
        Parcel data = newData();
        // Code 17 writes three strings only, and the reply is a zzy list.
        data.writeString(appNamespace);
        data.writeString(firstOpenTimestamp);
        data.writeString(sourceApp);
        Parcel reply = transactForReply(17, data);
        ArrayList list = reply.createTypedArrayList(zzy.CREATOR);
        reply.recycle();
        return list;
    }

    @Override
    public final void performSetup(zzm request) throws RemoteException {
        Parcel data = newData();
        // Code 18 writes the request alone, and no reply is read.
        ParcelUtils.writeParcelable(data, request);
        transactNoResult(18, data);
    }
}
