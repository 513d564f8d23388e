// Stand-in for the MoPub SDK entry point: initialisation finishes on the main thread right after the call, and no ads are ever served.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {
    private static volatile PersonalInfoManager personalInfoManager;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return personalInfoManager != null;
    }

    /** Like the SDK, answers on the main thread after the call returns. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (personalInfoManager == null) personalInfoManager = new PersonalInfoManager();
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    /** Null until the SDK is initialised, as in the SDK. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
