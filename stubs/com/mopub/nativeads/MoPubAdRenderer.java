// Stand-in for MoPub's native ad renderer type (the app only reads its class).
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
