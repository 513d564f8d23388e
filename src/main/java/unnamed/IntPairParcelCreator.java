/*
 * Rebuilds a zzyw from a parcel that carries two ints, stored as width and height, and makes typed
 * zzyw arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.ads.zzyw;

public final class IntPairParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.b(parcel);
        // Both stay 0 if the parcel lacks case 1 or case 2.
        int width = 0;
        int height = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            // Case 1 fills width and case 2 fills height, in either order, and a repeated case
            // keeps its last value; other cases go to SafeParcelReader.t.
            switch (SafeParcelReader.a(header)) {
                case 1:
                    width = SafeParcelReader.p(parcel, header);
                    break;
                case 2:
                    height = SafeParcelReader.p(parcel, header);
                    break;
                default:
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }
        SafeParcelReader.i(parcel, end);
        return new zzyw(width, height);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzyw[size];
    }
}
