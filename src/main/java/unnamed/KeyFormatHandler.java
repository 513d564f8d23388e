/*
 * Base for handlers of one key format message type: subclasses parse the message from a zzdxn,
 * check it and build a KeyT from it, and keyFormatClass records the message class they accept.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzdxn;
import com.google.android.gms.internal.ads.zzdzh;

import java.security.GeneralSecurityException;

public abstract class KeyFormatHandler<KeyFormatProtoT extends KeyFormatProto, KeyT> {
    public final Class<KeyFormatProtoT> keyFormatClass;

    public KeyFormatHandler(Class<KeyFormatProtoT> keyFormatClass) {
        this.keyFormatClass = keyFormatClass;
    }

    /**
     * Nothing here makes callers run validateKeyFormat before createKey.
     */
    public abstract KeyT createKey(KeyFormatProtoT format) throws GeneralSecurityException;

    public abstract KeyFormatProtoT parseKeyFormat(zzdxn format) throws zzdzh;

    public abstract void validateKeyFormat(KeyFormatProtoT format) throws GeneralSecurityException;

    public final Class<KeyFormatProtoT> getKeyFormatClass() {
        return this.keyFormatClass;
    }
}
