/*
 * Builds one of seven settings screens inside a single fragment, chosen by a Screen value that
 * onCreateView reads from the fragment arguments. After inflating the frame, the fragment binds
 * the title, the screen body and the back button. Each screen method appends its rows, switches
 * and dividers to the shared container layout. Moves to other screens, account flows or links are
 * handed to the hosting activity through the Listener it must implement. The backup screen starts
 * a credential check when it opens, and the recovery and backup callbacks update its status row
 * only while screen is still BACKUP.
 */
package com.belberix.ui.full

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.plato.android.R
import com.belberix.App
import com.belberix.enemies.BlockedUserUtils
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.realm.RealmData
import com.belberix.ui.customview.dialog.DeleteAccountAlertDialog
import com.belberix.utils.AppUpdateManager
import com.belberix.utils.DeveloperTools
import com.belberix.utils.GoogleBackupManager
import com.belberix.utils.IntentUtils
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import androidx.appcompat.app.AlertDialog
import unnamed.AppLanguageManager
import unnamed.BugReportBuilder
import unnamed.LanguageRegistry
import unnamed.ListItemTextView
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.SelectableCheckView
import unnamed.ThemedSwitch
import unnamed.TitleSubtitleView

class SettingsFragment : BaseFragment() {
    /**
     * Set in onAttach and cleared in onDetach. Every call site uses a safe call, so a click that
     * arrives after detach does nothing.
     */
    private var listener: Listener? = null
    /**
     * Vertical layout that every screen method adds rows to. It is null before bindScreen and
     * after onDestroyView; then the safe-call addView calls are skipped.
     */
    private var container: LinearLayout? = null
    /**
     * Stays MAIN when the arguments carry no "settings_screen" entry. Asynchronous backup
     * callbacks compare against it before touching views.
     */
    private var screen = Screen.MAIN
    /**
     * -1 means no backup status row exists yet. addBackupItems replaces it with a generated id
     * that onPlatoAccountSaved uses to find the row again.
     */
    private var backupViewId: Int = -1

    /**
     * Counts taps on the ABOUT title toward the developer gate. It goes back to 0 once the gate
     * dialog opens.
     */
    private var aboutClickCount = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach time means every later listener call can rely on the host implementing
        // Listener. The rethrown exception names both the host and the required interface.
        try {
            listener = context as Listener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + Listener::class.java.simpleName)
        }

    }

    override fun onDetach() {
        super.onDetach()
        // After this, pending callbacks and late clicks see null and skip their host calls.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The container belongs to the destroyed view. onCreateView finds and fills a new one on
        // the next view creation.
        container = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The trace covers inflation, screen binding and activity logging, and stops just before
        // the view is returned.
        val trace = PerfTracer.startTrace("SettingsFragment.onCreateView")

        val view =
            inflater.inflate(R.layout.plato_fragment_settings, container, false) as RelativeLayout

        val arguments = arguments
        if (arguments != null && arguments.containsKey("settings_screen")) {
            // This value is written by newInstance. The cast is needed because getSerializable
            // returns a plain Serializable.
            screen = arguments.getSerializable("settings_screen") as Screen
        }

        // Title and body both branch on screen, so screen must already hold the argument value at
        // this point.
        bindTitle(view)
        bindScreen(view)
        bindBackButton(view)

        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.settings)
        trace.stop()


        return view
    }

    private fun bindTitle(parentView: View) {
        val title = parentView.findViewById<TextView>(R.id.plato_settings_title)
        title.typeface = MainActivity.Fonts.instance.semiboldFont
        title.text = getScreenTitle()

        // Only the ABOUT title gets a click handler; on the other screens the title is inert.
        if (screen == Screen.ABOUT) {
            // Tapping the title more than four times opens the developer gate
            title.setOnClickListener {
                // Taps one to four raise the count from 0 to 4. The fifth tap sees 4 > 3, resets
                // the count to 0 and shows the gate, so one more tap sequence is needed to reopen
                // it.
                if (aboutClickCount > 3) {
                    aboutClickCount = 0
                    showGateToDevButton()
                } else {
                    aboutClickCount++
                }
            }
        }
    }


    private fun bindScreen(parentView: View) {
        // Must be assigned before the screen methods below run, since they all add into container.
        container = parentView.findViewById(R.id.plato_container_settings)


        // The when is exhaustive over Screen, so a new enum value needs a branch here and in
        // getScreenTitle.
        when (screen) {
            Screen.MAIN -> setMain()
            Screen.BACKUP -> addBackupItems()
            Screen.RECOVER -> addRecoverItems()
            Screen.PRIVACY -> setPrivacy()
            Screen.NOTIFICATIONS -> addNotificationItems()
            Screen.LANGUAGE -> setLanguage()
            Screen.ABOUT -> setAbout()
        }
    }

    private fun bindBackButton(parentView: View) {
        val backButton = parentView.findViewById<ImageButton>(R.id.plato_button_back)
        // Hands back navigation to the activity. If the fragment is detached, activity is null and
        // the tap does nothing.
        backButton.setOnClickListener { activity?.onBackPressed() }
    }

    /**
     * BACKUP and RECOVER take their titles from the register-account and login-account strings.
     * The other screens use settings strings of their own.
     */
    private fun getScreenTitle(): String {
        return getString(
            when (screen) {
                Screen.MAIN -> R.string.plato_settings_main
                Screen.BACKUP -> R.string.plato_register_account
                Screen.RECOVER -> R.string.plato_login_account
                Screen.PRIVACY -> R.string.plato_settings_privacy
                Screen.NOTIFICATIONS -> R.string.plato_settings_notifications
                Screen.LANGUAGE -> R.string.plato_settings_language
                Screen.ABOUT -> R.string.plato_settings_about_plato
            }
        )
    }

    /**
     * Adds one selectable row per supported language, marking the row that is currently selected,
     * with a divider after each. The rows are wrapped in a scroll view so a long list stays
     * reachable.
     */
    private fun setLanguage() {
        val context = context ?: return

        val languageItemsLayout = LinearLayout(context)
        languageItemsLayout.orientation = LinearLayout.VERTICAL

        val supportedLanguages = AppLanguageManager.getSupportedLanguages()
        for (language in supportedLanguages) {
            val languageView = SelectableCheckView(context)
            languageView.setText(language.language)
            languageView.setTextSelection(AppLanguageManager.isLanguageSelected(context, language))

            languageView.setOnClickListener {
                // Tapping the language that is already selected does nothing. Otherwise the new
                // app language is stored first, and then the preferred-language follow-up runs
                // against the main activity.
                if (!AppLanguageManager.isLanguageSelected(context, language)) {
                    AppLanguageManager.setLanguage(context, language)
                    withMainActivity { changePreferredLanguage(it, AppLanguageManager.getSystemLanguageCode()) }
                }
            }

            languageItemsLayout.addView(languageView)
            languageItemsLayout.addView(Util.createDivider(context))
        }


        // ScrollView accepts a single direct child, so the rows go into one inner LinearLayout
        // that is added here.
        val scrollView = ScrollView(context)
        scrollView.addView(languageItemsLayout)
        container?.addView(scrollView)
    }

    /**
     * Runs after an app language change. It looks up the language for the given region code, and
     * if one exists and is not yet selected, a dialog offers to save its region. Both dialog
     * buttons recreate the activity; OK saves the region first. With no match, or when the match
     * is already selected, the activity is recreated at once, so the change always becomes
     * visible.
     */
    private fun changePreferredLanguage(mainActivity: MainActivity, languageRegion: String) {
        val preferredLanguage = LanguageRegistry.findLanguage(languageRegion)
        if (preferredLanguage != null && !LanguageRegistry.isSelected(mainActivity, preferredLanguage)) {
            val msg = mainActivity.getString(R.string.in_app_language_change_preferred_language_dialog_message)

            PopupUtils.showDialog(mainActivity, "", msg, R.string.plato_ok, R.string.plato_cancel,
                    {
                        LanguageRegistry.saveRegion(mainActivity, preferredLanguage.region)
                        mainActivity.recreateActivity()
                    }, { mainActivity.recreateActivity() }, false
            )
        } else {
            mainActivity.recreateActivity()
        }

    }

    private fun addNotificationItems() {
        val context = context ?: return


        // The only row on the notifications screen, built from the key "platoPrefXpNotification"
        // and the value true, followed by a divider.
        val xp_notification = ThemedSwitch(context, "platoPrefXpNotification", true)
        xp_notification.setText(R.string.plato_xp_notification)
        container?.addView(xp_notification)
        container?.addView(Util.createDivider(context))
    }

    /**
     * Builds the backup screen. It starts with the status row, then adds the auto-backup switch
     * and two rows that send the host to the email or code backup flow of
     * SettingsAccountBackupFragment.
     */
    private fun addBackupItems() {
        val context = context ?: return

        val googleBackupTextView = TitleSubtitleView(context)
        // The generated id stays unique within the hierarchy, which lets onPlatoAccountSaved find
        // this row later through container.
        backupViewId = View.generateViewId()
        googleBackupTextView.id = backupViewId
        googleBackupTextView.setPrimaryText(R.string.google_backup_success_title)
        googleBackupTextView.setSecondaryText(R.string.google_backup_status_check)

        // The silent check starts before the row is attached. The row shows the status-check
        // subtitle until one of the callbacks replaces it.
        recoverMeFromGoogleAccountSilently(googleBackupTextView)

        container?.addView(googleBackupTextView)
        container?.addView(Util.createDivider(context))

        val autobackup = ThemedSwitch(context, "platoPrefAutoBackup", true)
        autobackup.setText(R.string.plato_auto_backup)
        container?.addView(autobackup)
        container?.addView(Util.createDivider(context))

        val backupWithEmail = ListItemTextView(context)
        backupWithEmail.setText(R.string.register_with_email)
        backupWithEmail.setOnClickListener {
            listener?.onAccountBackupScreenSelected(
                SettingsAccountBackupFragment.Screen.BACKUP_EMAIL
            )
        }
        container?.addView(backupWithEmail)
        container?.addView(Util.createDivider(context))

        val backupWithTransfer = ListItemTextView(context)
        backupWithTransfer.setText(R.string.enter_registration_code)
        backupWithTransfer.setOnClickListener {
            listener?.onAccountBackupScreenSelected(
                SettingsAccountBackupFragment.Screen.BACKUP_CODE
            )
        }
        container?.addView(backupWithTransfer)
        container?.addView(Util.createDivider(context))
    }

    /**
     * Silent check run when the backup screen opens. No credential, cancel and error all go to
     * onGoogleRecoverFailed, which only marks the row, so opening the screen never pops a dialog.
     * A recovered credential marks the row as backed up.
     */
    private fun recoverMeFromGoogleAccountSilently(googleBackupTextView: TitleSubtitleView) {
        withMainActivity {
            GoogleBackupManager.instance
                .recoverCredentials(it, object : GoogleBackupManager.CredentialsRecoverListener {
                    override fun onNoCredentialFound() {
                        onGoogleRecoverFailed(googleBackupTextView)
                    }

                    override fun onCancelled() {
                        onGoogleRecoverFailed(googleBackupTextView)
                    }

                    override fun onError(errorType: GoogleBackupManager.ErrorType, description: String) {
                        onGoogleRecoverFailed(googleBackupTextView)
                    }

                    override fun onCredentialRecovered(recoverData: GoogleBackupManager.PlatoAccountData) {
                        onGoogleRecoverSuccess(googleBackupTextView)
                    }
                })
        }
    }

    /**
     * Interactive recovery, started by tapping a row that is marked failed. Success marks the row.
     * Cancel shows a toast. No credential offers to create a backup. Errors are logged and then
     * shown in a titled dialog. Each of the three non-success branches touches the row only while
     * screen is BACKUP.
     */
    private fun recoverMeFromGoogleAccount(googleBackupTextView: TitleSubtitleView) {
        withMainActivity {
            GoogleBackupManager.instance
                .recoverCredentials(it, object : GoogleBackupManager.CredentialsRecoverListener {
                    override fun onCredentialRecovered(recoverData: GoogleBackupManager.PlatoAccountData) {
                        onGoogleRecoverSuccess(googleBackupTextView)
                    }

                    override fun onCancelled() {
                        withMainActivity {
                            if (screen == Screen.BACKUP) {
                                showToastResId(R.string.google_recover_error_cancelled)
                                googleBackupTextView.setSecondaryText(R.string.google_backup_status_failed)
                            }
                        }

                    }

                    override fun onNoCredentialFound() {
                        withMainActivity { mainActivity ->
                            if (screen == Screen.BACKUP) {
                                googleBackupTextView.setSecondaryText(R.string.google_backup_status_failed)
                                val description = getString(R.string.google_backup_status_failed)
                                // The positive button runs backupMeWithGoogleAccount with the same
                                // row, so a successful save turns it to the success state.
                                PopupUtils.showTitledDialogWithButtons(
                                    mainActivity, R.string.google_no_backup_title, description,
                                    R.string.plato_register_account, R.string.plato_cancel,
                                    { backupMeWithGoogleAccount(googleBackupTextView) },
                                    null
                                )
                            }
                        }
                    }

                    override fun onError(errorType: GoogleBackupManager.ErrorType, description: String) {
                        // The error is logged before the screen check, so it is recorded even when
                        // the backup row is no longer showing.
                        LogDispatcher.logErrorWithKibana(Throwable(description), "Error while recovering using Google Account", true)

                        if (screen != Screen.BACKUP)
                            return

                        withMainActivity { mainActivity ->
                            googleBackupTextView.setSecondaryText(R.string.google_backup_status_failed)

                            // The message resource depends on the error type: unknown, invalid
                            // credential or no network.
                            val localizedMessage = when (errorType) {
                                GoogleBackupManager.ErrorType.UNKNOWN -> R.string.google_recover_error_unknown
                                GoogleBackupManager.ErrorType.INVALID_CREDENTIAL -> R.string.google_recover_error_invalid_credential
                                GoogleBackupManager.ErrorType.NO_NETWORK -> R.string.google_backup_error_no_network
                                else -> -1
                            }

                            PopupUtils.showTitledDialog(mainActivity, R.string.google_recover_error_title,
                                    getString(localizedMessage), R.string.plato_ok)
                        }

                    }
                })
        }
    }

    /**
     * Joins the disabled-credentials text, ". " and a solution string. The solution text differs
     * between API level 23 (M) and above and older releases.
     */
    private fun buildSmartLockMessage(): String {
        val solutionRes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            R.string.google_recover_error_smart_lock_disabled_solution
        else
            R.string.google_recover_error_smart_lock_disabled_solution_legacy
        return getString(R.string.google_recover_error_smart_lock_disabled) + ". " + getString(solutionRes)
    }

    /**
     * Saves the current user's id and name together with App.serverTime and App.maxPlayers as
     * account data. When the save succeeds, the row flips to success. Cancel shows a toast only on
     * the BACKUP screen. Errors are logged and then shown in a titled dialog whose text depends on
     * the error type.
     */
    private fun backupMeWithGoogleAccount(googleBackupTextView: TitleSubtitleView) {
        withMainActivity {
            GoogleBackupManager.instance.backupCredentials(
                it, GoogleBackupManager.PlatoAccountData(
                 App.me.id,
                 App.serverTime,
                 App.maxPlayers,
                    App.me.name
                ), object : GoogleBackupManager.CredentialsBackupListener {
                    override fun onSaved() {
                        onGoogleRecoverSuccess(googleBackupTextView)
                    }

                    override fun onCancelled() {
                        if (screen == Screen.BACKUP)
                            showToastResId(R.string.google_recover_error_cancelled)
                    }

                    override fun onError(errorType: GoogleBackupManager.ErrorType, description: String) {
                        LogDispatcher.logErrorWithKibana(Throwable(description), "Error while backup using Google Account", true)

                        withMainActivity { mainActivity ->
                            val message = when (errorType) {
                                // DISABLED uses the composed message, so the advice depends on the
                                // device's API level.
                                GoogleBackupManager.ErrorType.DISABLED -> buildSmartLockMessage()
                                GoogleBackupManager.ErrorType.NO_NETWORK -> getString(R.string.google_backup_error_no_network)
                                GoogleBackupManager.ErrorType.UNKNOWN -> getString(R.string.google_recover_error_unknown)
                                else -> ""
                            }
                            PopupUtils.showTitledDialog(mainActivity, R.string.google_backup_error_title,
                                    message, R.string.plato_ok)
                        }
                    }
                })
        }
    }

    /**
     * Marks the row as failed and makes it a retry button. A tap resets the subtitle to the
     * checking text and starts the interactive recovery, whose callbacks set the row again. Off
     * the BACKUP screen nothing changes.
     */
    private fun onGoogleRecoverFailed(googleBackupTextView: TitleSubtitleView) {
        if (screen != Screen.BACKUP)
            return

        withMainActivity {
            googleBackupTextView.setSecondaryText(R.string.google_backup_status_failed)
            googleBackupTextView.setOnClickListener {
                googleBackupTextView.setSecondaryText(R.string.google_backup_status_check)
                recoverMeFromGoogleAccount(googleBackupTextView)
            }
        }
    }

    private fun onGoogleRecoverSuccess(googleBackupTextView: TitleSubtitleView) {
        // The backup hint is dismissed before the screen check, so any success clears it even when
        // the status row isn't showing.
        ConversationsFragment.dismissBackupHint(context)

        if (screen != Screen.BACKUP)
            return

        // On success, a tap on the row shows an explanation dialog instead of starting another
        // recovery.
        withMainActivity { mainActivity ->
            googleBackupTextView.setSecondaryText(R.string.google_backup_status_success)
            googleBackupTextView.setOnClickListener {
                val description = getString(R.string.google_backup_success_description)
                PopupUtils.showTitledDialog(mainActivity, R.string.google_backup_success_title,
                        description, R.string.plato_ok)
            }
        }

    }

    /**
     * Public hook the host calls when an account has been saved elsewhere. It finds the status row
     * by its generated id and marks it successful. It does nothing off BACKUP, before the row has
     * been created, or once the container has been cleared.
     */
    fun onPlatoAccountSaved() {
        if (screen == Screen.BACKUP && backupViewId != -1) {

            withMainActivity {
                val textView = container?.findViewById<TitleSubtitleView>(backupViewId)
                if (textView != null) {
                    onGoogleRecoverSuccess(textView)
                }
            }
        }
    }

    /**
     * Builds the recover screen: two rows that send the host to the email or code recovery flow,
     * each followed by a divider.
     */
    private fun addRecoverItems() {
        val context = context ?: return

        val restoreWithEmail = ListItemTextView(context)
        restoreWithEmail.setText(R.string.login_with_email)
        restoreWithEmail.setOnClickListener {
            listener?.onAccountBackupScreenSelected(
                SettingsAccountBackupFragment.Screen.RECOVER_EMAIL
            )
        }
        container?.addView(restoreWithEmail)
        container?.addView(Util.createDivider(context))

        val restoreWithCode = ListItemTextView(context)
        restoreWithCode.setText(R.string.enter_login_code)
        restoreWithCode.setOnClickListener {
            listener?.onAccountBackupScreenSelected(
                SettingsAccountBackupFragment.Screen.RECOVER_CODE
            )
        }
        container?.addView(restoreWithCode)
        container?.addView(Util.createDivider(context))
    }

    private fun setPrivacy() {
        val context = context ?: return

        // The blocked-users row is added before its click handler is set. The handler only runs on
        // tap, so the order has no effect.
        val blockedUsers = ListItemTextView(context)
        blockedUsers.setText(R.string.settings_fragment_blocked_user_header)
        container?.addView(blockedUsers)
        container?.addView(Util.createDivider(context))
        blockedUsers.setOnClickListener {
            // The database is opened on each tap and closed after the query. The blocked-users
            // screen opens only when at least one blocked id comes back; otherwise a toast is
            // shown.
            val realm = RealmData.openRealm()
            val blockedIds = BlockedUserUtils.queryDefaultIdBlockedUsers(realm)
            if (!blockedIds.isNullOrEmpty())
                listener?.onBlockedUsersOpened()
            else
                showToastResId(R.string.settings_fragment_blocked_user_toast)
            realm.close()
        }

        val profanity = ThemedSwitch(context, "platoPrefProfanityFilter", true)
        profanity.setText(R.string.plato_profanity_filter)
        container?.addView(profanity)
        container?.addView(Util.createDivider(context))

        // Unlike the other switches on this screen, this one is created with false.
        val hideFriendAvatars = ThemedSwitch(context, "platoPrefHideFriendAvatars", false)
        hideFriendAvatars.setText(R.string.plato_hide_friend_invitation_avatars)
        container?.addView(hideFriendAvatars)
        container?.addView(Util.createDivider(context))

        // Both policy URLs are read once while building the screen, reused by the click handlers,
        // and reported to the host at the end.
        val privacyPolicyUrl = getString(R.string.plato_privacy_policy_url)
        val privacyPolicy = ListItemTextView(context)
        privacyPolicy.setText(R.string.plato_privacy_policy)
        privacyPolicy.setOnClickListener { withMainActivity { listener?.openGuidelinesUrl(privacyPolicyUrl) } }
        container?.addView(privacyPolicy)
        container?.addView(Util.createDivider(context))

        val termsOfServiceUrl = getString(R.string.plato_terms_of_service_url)
        val termsOfService = ListItemTextView(context)
        termsOfService.setText(R.string.plato_terms_of_service)
        termsOfService.setOnClickListener { withMainActivity { listener?.openGuidelinesUrl(termsOfServiceUrl) } }
        container?.addView(termsOfService)
        container?.addView(Util.createDivider(context))

        val deleteAccount = ListItemTextView(context)
        deleteAccount.setText(R.string.settings_fragment_delete_account)
        container?.addView(deleteAccount)
        container?.addView(Util.createDivider(context))
        // The delete-account dialog is built on the main activity, so a tap while detached does
        // nothing.
        deleteAccount.setOnClickListener { withMainActivity { DeleteAccountAlertDialog(it).show() } }

        // The host learns which links this screen shows only after all rows exist.
        listener?.onLinksAvailable(listOf(privacyPolicyUrl, termsOfServiceUrl))
    }

    /**
     * Inflates the fixed main layout into the container and wires each category row to report its
     * Screen to the host. It also wires the about-levels link, gives every row title the regular
     * font and adds the fullscreen switch inside its own row.
     */
    private fun setMain() {
        val view = View.inflate(context, R.layout.plato_settings_main, null)
        container?.addView(view)

        view.findViewById<LinearLayout>(R.id.plato_settings_backup_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.BACKUP) }

        view.findViewById<LinearLayout>(R.id.plato_settings_recover_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.RECOVER) }

        view.findViewById<LinearLayout>(R.id.plato_settings_privacy_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.PRIVACY) }

        view.findViewById<LinearLayout>(R.id.plato_settings_notifications_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.NOTIFICATIONS) }

        view.findViewById<LinearLayout>(R.id.plato_settings_language_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.LANGUAGE) }

        view.findViewById<LinearLayout>(R.id.plato_settings_about_container)
            .setOnClickListener { listener?.onAccountScreenSelected(Screen.ABOUT) }

        // Read once and both used by the click handler and reported to the host as a link on this
        // screen.
        val aboutLevelsUrl = getString(R.string.plato_about_levels)
        view.findViewById<LinearLayout>(R.id.plato_settings_about_levels_container)
            .setOnClickListener { withMainActivity { listener?.openGuidelinesUrl(aboutLevelsUrl) } }
        listener?.onLinksAvailable(listOf(aboutLevelsUrl))

        // Setup fonts
        val backupTitle = view.findViewById<TextView>(R.id.setting_backup_title)
        backupTitle.typeface = MainActivity.Fonts.instance.regularFont

        val recoverTitle = view.findViewById<TextView>(R.id.setting_recover_title)
        recoverTitle.typeface = MainActivity.Fonts.instance.regularFont

        val privacyTitle = view.findViewById<TextView>(R.id.setting_privacy_title)
        privacyTitle.typeface = MainActivity.Fonts.instance.regularFont

        val notificationTitle = view.findViewById<TextView>(R.id.setting_notification_title)
        notificationTitle.typeface = MainActivity.Fonts.instance.regularFont

        val languageTitle = view.findViewById<TextView>(R.id.setting_language_title)
        languageTitle.typeface = MainActivity.Fonts.instance.regularFont

        val aboutTitle = view.findViewById<TextView>(R.id.setting_about_title)
        aboutTitle.typeface = MainActivity.Fonts.instance.regularFont

        val aboutLevelsTitle = view.findViewById<TextView>(R.id.setting_about_levels)
        aboutLevelsTitle.typeface = MainActivity.Fonts.instance.regularFont

        // The fullscreen switch is built only while a context is available. The category rows
        // above it are wired either way.
        val context = context
        if (context != null) {
            val fullscreen = view.findViewById<LinearLayout>(R.id.plato_settings_fullscreen)
            val fullscreenSwitch = ThemedSwitch(context, "platoPrefFullScreen", true)
            fullscreenSwitch.setText(R.string.plato_settings_fullscreen)
            fullscreenSwitch.settingsTextView.resetLeftPadding()
            fullscreenSwitch.setOnCheckedChangeListener(object : ThemedSwitch.OnCheckedListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // Shows a dialog whose text matches the new state, enabled or disabled.
                    // Nothing is shown if the fragment has lost its activity.
                    activity?.let { nonNullActivity ->
                        val message =
                            if (isChecked) R.string.dialog_fullscreen_games_enabled else R.string.dialog_fullscreen_games_disabled
                        val messageText = nonNullActivity.getString(message)
                        PopupUtils.showTitledDialog(nonNullActivity, R.string.dialog_empty_title, messageText, R.string.plato_ok)
                    }
                }
            })
            fullscreen?.addView(fullscreenSwitch)
            // A tap on the surrounding row is forwarded to the switch. Making the switch itself
            // non-clickable and non-focusable leaves the row as the only touch target, and its
            // background is cleared.
            fullscreen?.setOnClickListener { fullscreenSwitch.callOnClick() }
            fullscreenSwitch.setBackgroundResource(0)
            fullscreenSwitch.isClickable = false
            fullscreenSwitch.isFocusable = false

            // Full width, wrapped height and icon margin for the fullscreen switch
            fullscreenSwitch.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // addView has already given the switch layout params, so they are non-null here and
            // are changed in place. The margin cast relies on LinearLayout params extending
            // MarginLayoutParams.
            fullscreenSwitch.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val fullscreenSwitchParams = fullscreenSwitch.layoutParams as ViewGroup.MarginLayoutParams
            fullscreenSwitchParams.leftMargin =
                    resources.getDimensionPixelSize(R.dimen.settings_main_screen_icon_margin)
        }
    }

    /**
     * Builds the about screen: help, rate, bug report and three community link rows, each followed
     * by a divider. The version row comes last, and the help URL is then reported to the host.
     */
    private fun setAbout() {
        val context = context ?: return

        val helpUrl = getString(R.string.plato_help_url)
        // Despite its name, this row opens the help URL.
        val version = ListItemTextView(context)
        version.setText(R.string.plato_help_faq)
        version.setOnClickListener { withMainActivity { listener?.openGuidelinesUrl(helpUrl) } }
        container?.addView(version)
        container?.addView(Util.createDivider(context))


        val rate = ListItemTextView(context)
        rate.setText(R.string.plato_rate)
        rate.setOnClickListener { withMainActivity { IntentUtils.rateApp(it) } }
        container?.addView(rate)
        container?.addView(Util.createDivider(context))

        val bugReport = ListItemTextView(context)
        bugReport.setText(R.string.report_bug)
        bugReport.setOnClickListener{ withMainActivity { BugReportBuilder.sendReport(it) } }
        container?.addView(bugReport)
        container?.addView(Util.createDivider(context))

        val twitter = ListItemTextView(context)
        twitter.setText(R.string.Follow_Us_on_Twitter)
        twitter.setOnClickListener{ withMainActivity { IntentUtils.openTwitter(it) } }
        container?.addView(twitter)
        container?.addView(Util.createDivider(context))

        val facebook = ListItemTextView(context)
        facebook.setText(R.string.Our_Facebook_Group)
        facebook.setOnClickListener{ withMainActivity { IntentUtils.openFacebook(it) } }
        container?.addView(facebook)
        container?.addView(Util.createDivider(context))

        val reddit = ListItemTextView(context)
        reddit.setText(R.string.Our_Reddit_Forum)
        reddit.setOnClickListener { withMainActivity{ IntentUtils.openReddit(it) } }
        container?.addView(reddit)
        container?.addView(Util.createDivider(context))

        // Added after the link rows so the version information always sits at the bottom.
        addVersionInfo()

        listener?.onLinksAvailable(listOf(helpUrl))

    }

    /**
     * Chooses between two version rows. With a supported version, a title-and-subtitle row shows
     * whether an update exists. A tap on it does nothing when there is no update, starts an
     * immediate update when one is allowed, and otherwise asks the host to handle it. Without a
     * supported version, a plain centred 13sp line shows only the version text, with no divider
     * after it.
     */
    private fun addVersionInfo() {
        val context = context ?: return

        // The app version is formatted into the version string resource and used as the subtitle
        // or as the plain line.
        val versionString = getString(R.string.plato_version, Util.getAppVersion(context))


        if (AppUpdateManager.isSupportedVersion) {
            val versionTextView = TitleSubtitleView(context)
            versionTextView.setPrimaryText(
                if (AppUpdateManager.updateAvailable)
                    R.string.app_update_update_available
                else
                  R.string.app_update_no_updates_available
            )
            versionTextView.setSecondaryText(versionString)
            versionTextView.setOnClickListener {
                if (AppUpdateManager.updateAvailable) {
                    if (AppUpdateManager.immediateUpdateAllowed) {
                        AppUpdateManager.startImmediateUpdate(activity)
                    } else {
                        listener?.onUpdateRequested()
                    }
                }
            }
            container?.addView(versionTextView)
            container?.addView(Util.createDivider(context))

        } else {
            val versionTextView = ListItemTextView(context)
            versionTextView.text = versionString
            versionTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            container?.addView(versionTextView)
        }
    }

    /**
     * Shows a dialog with a single text field. OK compares the typed text with a fixed string and
     * opens the developer tools only on an exact match. Any other input just closes the dialog.
     */
    private fun showGateToDevButton() {
        val builder = AlertDialog.Builder(activity!!)
        val container = RelativeLayout(activity)
        container.gravity = Gravity.CENTER
        // setPadding takes raw pixels, so the padding does not scale with screen density.
        container.setPadding(40, 40, 40, 40)
        val editText = EditText(activity)
        container.addView(editText)
        builder.setView(container)
        builder.setPositiveButton(R.string.plato_ok,
                DialogInterface.OnClickListener { dialogInterface,
                                                  i ->
                    if ("DEV_GATE_PASSWORD" == editText.text.toString()) {
                        withMainActivity { DeveloperTools.showDevButtonWithOnlySafeOptions(it) }
                    }
                })
        builder.show()
    }

    /**
     * Each value picks both a screen body and a title. It travels through the fragment arguments
     * as a Serializable, which every Kotlin enum is.
     */
    enum class Screen {
        MAIN, BACKUP, RECOVER, PRIVACY, NOTIFICATIONS, LANGUAGE, ABOUT
    }

    /**
     * Contract the hosting activity must fulfil; onAttach enforces it.
     */
    interface Listener {
        fun onAccountScreenSelected(screen: Screen)

        fun onAccountBackupScreenSelected(screen: SettingsAccountBackupFragment.Screen)

        fun openGuidelinesUrl(url: String?)

        /**
         * Called by the MAIN, PRIVACY and ABOUT screens with the URLs their rows open.
         */
        fun onLinksAvailable(links: List<String>)

        fun onUpdateRequested()

        fun onBlockedUsersOpened()
    }

    companion object {


        val TAG: String = SettingsFragment::class.java.simpleName

        /**
         * Stores the screen under the same key that onCreateView reads. Because arguments are kept
         * when the system recreates a fragment, the chosen screen survives recreation.
         */
        fun newInstance(screen: Screen): SettingsFragment {
            val args = Bundle()
            args.putSerializable("settings_screen", screen)
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
