/*
 * Rebuilds a zzz from a parcel that may hold a Credential, and makes typed zzz arrays for
 * Parcelable bulk reads.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.auth_api.zzz;

public final class CredentialResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.b(parcel);
        Credential credential = null;
        // Reads headers until the position reaches the value from SafeParcelReader.b; case 1
        // yields the credential and every other case is handed to SafeParcelReader.t.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                case 1:
                    credential = SafeParcelReader.a(parcel, header, Credential.CREATOR);
                    break;
                default:
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }
        SafeParcelReader.i(parcel, end);
        // credential stays null when the parcel has no case-1 entry.
        return new zzz(credential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzz[size];
    }
}
