/*
 * Starts the MoPub SDK and then preloads its consent dialog so it can be shown on demand.
 * initialize must run first; until the SDK reports a loaded dialog, showConsentDialogIfReady
 * returns false.
 */
package unnamed

import android.app.Activity
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.privacy.ConsentDialogListener
import com.mopub.mobileads.MoPubErrorCode
import com.plato.android.R

object MoPubConsent {
    val instance: MoPubConsent get() = this

    /**
     * Shows the MoPub consent dialog if it has been loaded.
     *
     * @return true if the dialog is displayed to the user, false otherwise.
     */
    fun showConsentDialogIfReady(): Boolean {
        val manager = MoPub.getPersonalInformationManager()

        return when {
            manager == null -> false
            manager.isConsentDialogReady -> {
                LogDispatcher.logWarning("Showing consent dialog to user", "info")

                // The result of showConsentDialog is returned unchanged, so the caller learns
                // whether the dialog was actually displayed.
                manager.showConsentDialog()
            }
            else -> false
        }
    }

    fun initialize(activity: Activity, onInitialized: () -> Unit) {
        // When the SDK is already initialized nothing is done, and onInitialized is not called.
        if (!MoPub.isSdkInitialized()) {
            MoPub.initializeSdk(activity, SdkConfiguration.Builder(activity.getString(R.string.mopub_banner_unit_private_chat))
                    .withLegitimateInterestAllowed(true)
                    .build(), object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    // The consent dialog is requested before the caller is notified, so its load
                    // is under way by the time onInitialized runs.
                    loadConsentDialog()
                    onInitialized()
                }
            })
        }
    }

    private fun loadConsentDialog() {
        val personalInformationManager = MoPub.getPersonalInformationManager()

        // The dialog is loaded only when MoPub reports that consent must be asked.
        if (personalInformationManager != null && personalInformationManager.shouldShowConsentDialog()) {
            personalInformationManager.loadConsentDialog(object : ConsentDialogListener {
                override fun onConsentDialogLoaded() {
                    // Consent dialog loaded successfully.
                }

                override fun onConsentDialogLoadFailed(moPubErrorCode: MoPubErrorCode) {
                    // Consent dialog failed to load.
                    if (moPubErrorCode != MoPubErrorCode.NO_CONNECTION) {
                        LogDispatcher.logWarning("Failed to load MoPub Consent Dialog. $moPubErrorCode",
                                "error")
                    }
                }
            })
        }
    }
}
