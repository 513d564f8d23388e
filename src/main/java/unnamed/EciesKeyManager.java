/*
 * Plugs ECIES keys into KeyFormatHandler: bytes are parsed into an EciesKeyProto, its params and X
 * value are each passed to EciesParams.validate, and keyToProto copies them into a new
 * EciesPublicKeyProto.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzdxn;
import com.google.android.gms.internal.ads.zzdzh;

import java.security.GeneralSecurityException;

public final class EciesKeyManager extends KeyFormatHandler {
  public EciesKeyManager(EciesParams params, Class keyClass) {
      super(keyClass);

  }

  @Override
  public final KeyFormatProto parseKeyFormat(zzdxn byteString) throws zzdzh {
      return EciesKeyProto.parseFrom(byteString, unnamed.Registry.getInstance());
  }

  @Override
  public final void validateKey(KeyFormatProto keyFormat) throws GeneralSecurityException {
      // The cast assumes the argument came from parseKeyFormat; any other KeyFormatProto subtype
      // fails with ClassCastException.
      EciesKeyProto key = (EciesKeyProto) keyFormat;
      EciesParams.validate(key.getParams());
      EciesParams.validate(key.getX());
  }

  @Override
    public final Object keyToProto(KeyFormatProto keyFormat) throws GeneralSecurityException {
      EciesKeyProto key = (EciesKeyProto) keyFormat;
      EciesPublicKeyProto.Builder builder = EciesPublicKeyProto.newBuilder();
      // The built key always carries version 0; X goes through EcUtil.toBytes and then zzdxn.a,
      // and params are copied across as they are.
      builder.setVersion(0);
      builder.setX(zzdxn.a(EcUtil.toBytes(key.getX())));
      builder.setParams(key.getParams());
      return (EciesPublicKeyProto) builder.build();
  }
}
