/*
 * Parses serialized keyset bytes and accepts them only when no entry carries secret key material,
 * returning the result as a PublicKeyset. A parse failure is also reported as
 * GeneralSecurityException.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzduc;
import com.google.android.gms.internal.ads.zzdzh;

import java.security.GeneralSecurityException;

@Deprecated
public final class SecretKeysetChecker {

  @Deprecated
  public static final PublicKeyset parsePublicKeyset(byte[] keysetBytes) throws GeneralSecurityException {
    try {
      Keyset keyset = Keyset.parseFrom(keysetBytes, Registry.getInstance());
      for (Keyset.KeysetEntry keysetKey : keyset.getEntries()) {
        // Unknown material is rejected along with symmetric and private keys, so only types
        // outside these three pass.
        if (keysetKey.getKeyData().getKeyMaterialType() == zzduc.zzb.UNKNOWN_KEYMATERIAL
          || keysetKey.getKeyData().getKeyMaterialType() == zzduc.zzb.SYMMETRIC
          || keysetKey.getKeyData().getKeyMaterialType() == zzduc.zzb.ASYMMETRIC_PRIVATE) {
          throw new GeneralSecurityException("keyset contains secret key material");
        }
      }
      return PublicKeyset.create(keyset);
    } catch (zzdzh e) {
      throw new GeneralSecurityException("invalid keyset");
    }
  }

}
