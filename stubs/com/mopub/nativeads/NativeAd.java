// Stand-in for MoPub's NativeAd; no native ad ever loads here, so none is made.
package com.mopub.nativeads;

public final class NativeAd {
    private final MoPubAdRenderer moPubAdRenderer;

    public NativeAd(MoPubAdRenderer moPubAdRenderer) {
        this.moPubAdRenderer = moPubAdRenderer;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return moPubAdRenderer;
    }
}
