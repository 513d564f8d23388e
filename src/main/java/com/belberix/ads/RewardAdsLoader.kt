package com.belberix.ads

import android.app.Activity
import java.lang.ref.WeakReference
import unnamed.RewardAdLoadingDialog

/**
 * Rewarded videos for free coins. showAd opens the loading dialog while the video loads. The
 * MoPub stand-in serves no rewarded video, so loading never completes and the dialog is left
 * through its Cancel button; no reward is given.
 */
class RewardAdsLoader(private val context: WeakReference<Activity>) {

    private var loadingDialog: RewardAdLoadingDialog? = null

    fun showAd() {
        val activity = context.get() ?: return
        val dialog = RewardAdLoadingDialog(activity) {
            loadingDialog = null
        }
        loadingDialog = dialog
        dialog.show()
    }

    fun destroy() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
