/*
 * Routes the app at launch to its main screen, offering along the way to restore an account from a
 * Google backup. onCreate checks whether the database failed to start; if so it builds an error
 * screen in code, with its text picked by the system language and a button that opens the store.
 * Otherwise startOrRecover loads local data and either launches straight away or starts the Google
 * recovery, whose callbacks and dialogs all end in initAndLaunch. initAndLaunch records that
 * recovery was offered, so later starts skip it, and launchMainActivity then picks the activity,
 * starts it and finishes the splash.
 */
package com.belberix.ui.full

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.PlatoApp
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.ui.paas.MinimalActivity
import com.belberix.utils.DeveloperTools
import com.belberix.utils.GoogleBackupManager
import com.belberix.utils.IntentUtils
import com.belberix.utils.PopupUtils
import java.util.Locale
import unnamed.AppBaseActivity
import unnamed.AppLanguageManager
import unnamed.LogDispatcher
import unnamed.NewUserReminderConfig
import unnamed.PrefsHelper

class SplashActivity : AppBaseActivity() {

    /**
     * The views are built in code rather than inflated from resources. Logging goes through the
     * guarded wrapper because the logger can still throw IllegalStateException at this point.
     */
    fun showInitFailedScreen() {
        logUserActivity(UserActivityLogger.UserActivityName.appInitFailed)

        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val textView = TextView(this).apply {
            text = corruptedAppMessage
            textSize = 20f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            setPadding(50, 50, 50, 50)
        }

        linearLayout.addView(textView)

        val button = Button(this).apply {
            text = playStoreButtonText
            setOnClickListener {
                logUserActivity(UserActivityLogger.UserActivityName.playStoreButtonClickedAfterAppInitFailed)
                IntentUtils.rateApp(this@SplashActivity)
                // Finishing after opening the store means Back cannot return to this broken
                // screen.
                finish()
            }
        }

        linearLayout.addView(button)

        setContentView(linearLayout)
    }

    fun startGoogleRecovery() {
        GoogleBackupManager
                .recoverCredentials(this, object : GoogleBackupManager.CredentialsRecoverListener {

                    override fun onCredentialRecovered(recoverData: GoogleBackupManager.PlatoAccountData) {
                        // If the callback arrives while the activity is finishing, nothing runs,
                        // including the launch.
                        if (!this@SplashActivity.isFinishing) {
                            ConversationsFragment.dismissBackupHint(this@SplashActivity)

                            // Both ids are compared as strings ignoring case, so an uppercase and
                            // a lowercase form of the same uuid still count as the current user.
                            if (App.me.id.toString().equals(recoverData.uuid.toString(), ignoreCase = true)) {
                                // The current user is already the backed up one, so there is nothing to ask
                                initAndLaunch()
                            } else {
                                suggestUserToRecover(recoverData)
                            }

                            UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.recoverAccountWithGoogle)
                        }
                    }

                    // Every outcome other than a recovered credential, whether none found,
                    // cancelled or an error, falls back to a plain launch.
                    override fun onNoCredentialFound() {
                        initAndLaunch()
                    }

                    override fun onCancelled() {
                        initAndLaunch()
                    }

                    override fun onError(errorType: GoogleBackupManager.ErrorType, description: String) {
                        LogDispatcher.logWarning("GoogleRecoverError: $description", "error")
                        initAndLaunch()
                    }
                })
    }

    fun initAndLaunch() {
        // The flag is set before launching, so the next startOrRecover skips recovery even when
        // the user declined or it failed.
        PrefsHelper.setRecoverWasSuggested(this)
        launchMainActivity()
    }

    val playStoreButtonText: String
        get() {
            val languageCode = AppLanguageManager.getSystemLanguageCode()
            // The code is lowercased before matching, so "FR" selects French. Any language without
            // its own branch, such as "de", gets English.
            return when (languageCode.lowercase(Locale.getDefault())) {
                "ar" -> "افتح متجر Play"
                "es" -> "Abrir Play Store"
                "fr" -> "Ouvrez Play Store"
                else -> "Open Play Store"
            }
        }

    val corruptedAppMessage: String
        get() {
            val languageCode = AppLanguageManager.getSystemLanguageCode()
            return when (languageCode.lowercase(Locale.getDefault())) {
                "ar" -> "هذه النسخة من التطبيق تالفة ولا يمكن تشغيلها. يرجى إعادة التثبيت من متجر Google Play"
                "es" -> "Esta copia de la aplicación está dañada y no se puede iniciar. Vuelva a instalar desde Google Play Store"
                "fr" -> "Cette copie de l'application est corrompue et ne peut pas être lancée. Veuillez réinstaller à partir de Google Play Store"
                else -> "This copy of app is corrupted and can not be launched. Please reinstall from Google Play Store"
            }
        }

    fun startOrRecover() {
        // Initialises LocalData only once; on later calls the stored-preferences result stands in
        // as the "loaded" flag.
        val loaded = if (LocalData.initialized) LocalData.fromPreferences else LocalData.initialize()
        val wasSuggested = PrefsHelper.isRecoverWasSuggested(this)

        // For example, loaded false and wasSuggested false leads to recovery; if either is true,
        // the app launches directly.
        if (loaded || wasSuggested) {
            // Existing data or recovery already offered: launch without proposing to recover
            launchMainActivity()
        } else {
            startGoogleRecovery()
        }
    }

    // Figures out an activity to go to and launches it
    fun launchMainActivity() {
        // The preference must be loaded before minimalClientEnabled is read on the next line.
        DeveloperTools.loadMinimalClientPref(this)

        val intent = Intent(this, if (DeveloperTools.minimalClientEnabled) MinimalActivity::class.java else MainActivity::class.java).apply {
            // Extras from the intent that started the splash are carried over to the chosen
            // activity.
            putExtras(getIntent())
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack.
        finish()
    }

    private fun logLifecycleEvent(eventName: String) {
        try {
            UserActivityLogger.logUiComponentLifeCycle("SplashActivity: $eventName")
        } catch (e: IllegalStateException) {
            LogDispatcher.logErrorWithKibana(e, "SplashActivity.$eventName not logged since Crashlytics still not initialized", true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logLifecycleEvent("onActivityResult")

        // Every result is forwarded to GoogleBackupManager after the base class and the lifecycle
        // log have seen it.
        GoogleBackupManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logLifecycleEvent("onCreate")

        // When the database failed to start, neither local data nor recovery is touched.
        if (!PlatoApp.isRealmFailed()) {
            startOrRecover()
        } else {
            showInitFailedScreen()
        }
    }

    override fun onDestroy() {
        // In teardown callbacks the event is logged before super; in setup callbacks it is logged
        // after super.
        logLifecycleEvent("onDestroy")
        super.onDestroy()
    }

    override fun onPause() {
        logLifecycleEvent("onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logLifecycleEvent("onResume")
    }

    override fun onStart() {
        super.onStart()
        logLifecycleEvent("onStart")
    }

    override fun onStop() {
        logLifecycleEvent("onStop")
        super.onStop()
    }

    // Asks the user to confirm rejecting the recovery; on confirmation the recover data is saved and the app launches
    fun confirmRecoveringCancel(recoverData: GoogleBackupManager.PlatoAccountData) {
        // Even at this step the user can still recover. Otherwise the backup data goes through
        // saveAndThen before the launch, so the credentials are not applied to App.me.
        PopupUtils.showDialog(
                this,
                getString(R.string.google_recover_on_startup_title),
                getString(R.string.google_recover_cancel_description, recoverData.platoId),
                R.string.google_recover_cancel_positive_button,
                R.string.google_recover_cancel_negative_button,
                { applyRecoveredCredentials(recoverData) },
                { recoverData.saveAndThen { initAndLaunch() } },
                false
        )
    }
    
    /**
     * Cancelling here does not launch directly but opens confirmRecoveringCancel, a second
     * confirmation.
     */
    fun suggestUserToRecover(recoverData: GoogleBackupManager.PlatoAccountData) {
        PopupUtils.showDialog(
                this,
                getString(R.string.google_recover_on_startup_title),
                getString(R.string.google_recover_on_startup_description, recoverData.platoId),
                R.string.plato_recover,
                R.string.plato_cancel,
                { applyRecoveredCredentials(recoverData) },
                { confirmRecoveringCancel(recoverData) },
                false
        )
    }
    
    fun applyRecoveredCredentials(recoverData: GoogleBackupManager.PlatoAccountData) {
        // isValid is checked first so the non-null assertions below do not throw. Invalid data is
        // only logged, and the app still launches with its current identity.
        if (recoverData.isValid) {
            App.me.id = recoverData.uuid!!
            App.me.name = recoverData.platoId!!
            App.serverTime = recoverData.authToken!!
            App.maxPlayers = recoverData.deviceId!!
        } else {
            LogDispatcher.logWarning("applyRecoveredCredentials recoverData has some null fields: $recoverData", "error")
        }


        // The reminder is dismissed whether or not the data was valid.
        NewUserReminderConfig.markDismissed()
        initAndLaunch()
        
    }
    
    /**
     * Uses the same guard as logLifecycleEvent, so a logger that is not ready cannot crash the
     * error screen.
     */
    private fun logUserActivity(name: UserActivityLogger.UserActivityName) {
        try {
            UserActivityLogger.logActivity(name)
        } catch (e: IllegalStateException) {
            LogDispatcher.logErrorWithKibana(e, "Corrupted APK: $name not logged using Crashlytics", true)
        }
    }
}
