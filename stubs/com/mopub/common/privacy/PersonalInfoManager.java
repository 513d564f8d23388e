// Stand-in for MoPub's PersonalInfoManager: no ads are served, so consent is never required and no dialog loads.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public final class PersonalInfoManager {
    public boolean shouldShowConsentDialog() {
        return false;
    }

    public boolean isConsentDialogReady() {
        return false;
    }

    public boolean showConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        if (listener != null) listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_FILL);
    }
}
