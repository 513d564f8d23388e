// Stand-in for MoPub's MoPubErrorCode (the codes the app handles).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NO_CONNECTION
}
