/*
 * Drives Play in-app updates: checkForUpdates asks the Play update service for update info and
 * either resumes an update already in progress or records that one is available.
 * startImmediateUpdate later launches the immediate flow, but only when that check saw both an
 * available update and permission for the immediate type. The host activity must forward its
 * results to onActivityResult, which acts only on UPDATE_REQUEST_CODE.
 */
package com.belberix.utils

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.belberix.App
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import unnamed.ExceptionUtils
import unnamed.LogDispatcher

object AppUpdateManager {
    const val UPDATE_REQUEST_CODE = 2019

    // In-app updates are only attempted on API 21 and above
    val isSupportedVersion: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    private val appUpdateManager = AppUpdateManagerFactory.create(App.context)
    /**
     * Only checkForUpdates sets these two flags, and only ever to true; nothing here resets them,
     * so once set they stay set for the life of the process.
     */
    var updateAvailable = false
    var immediateUpdateAllowed = false
        private set

    /**
     * A null activity is ignored silently, and a call made before checkForUpdates has found an
     * allowed update is reported as an error instead of being launched.
     */
    fun startImmediateUpdate(activity: Activity?) {
        if (activity != null) {
            if (!isSupportedVersion)
                return

            if (updateAvailable && immediateUpdateAllowed)
                // Fetches fresh info each time instead of keeping the object that checkForUpdates
                // saw.
                requestUpdateInfo { launchUpdateFlow(activity, it) }
            else
                ExceptionUtils.reportError("Attempt to start immediate update flow when it's unavailable")
        }
    }

    fun checkForUpdates(activity: Activity) {
        if (!isSupportedVersion)
            return

        requestUpdateInfo { appUpdateInfo ->
            when {
                // 3: an update started earlier is still in progress, 2: an update is available
                appUpdateInfo.updateAvailability() == 3 -> launchUpdateFlow(activity, appUpdateInfo)
                appUpdateInfo.updateAvailability() == 2 -> {
                    updateAvailable = true

                    // 1: immediate update type
                    if (appUpdateInfo.isUpdateTypeAllowed(1))
                        immediateUpdateAllowed = true
                }
            }
        }
    }

    private fun launchUpdateFlow(activity: Activity, appUpdateInfo: AppUpdateInfo) {
        // 1: immediate update type
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, activity, UPDATE_REQUEST_CODE)
    }

    private fun requestUpdateInfo(listener: (AppUpdateInfo) -> Unit) {
        val appUpdateInfoTask = appUpdateManager.requestAppUpdateInfo()

        // Only success is handled; if the request fails, the listener is never called and the
        // caller gets no result.
        appUpdateInfoTask.addOnSuccessListener { listener(it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            when (resultCode) {
                // 1: the in-app update failed
                1 -> LogDispatcher.logWarning(
                        "Error while immediate update flow. $data",
                        "error"
                )
            }
        }
    }
}
