/*
 * Shows the app's dialogs and popups over an Activity: update prompts, purchase screens, leave,
 * block and remove confirmations, game-start flows and user reports. Most entry points pass
 * through showIfNotRecent, which drops the call if the activity is null or finishing, or if any
 * other wrapped call went through less than 500 ms earlier. The lastDialogTimeMillis timestamp is
 * shared by every method, so one kind of dialog can suppress a different kind. Plain alert dialogs
 * are built in showDialog, which refuses finishing activities and callers off the main thread,
 * then shown through showAlertDialog. Leave, block and unblock confirmations are posted 200 ms
 * later through showDelayedDialog and are not throttled.
 */
package com.belberix.utils

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.enemies.BlockedUserUtils
import com.belberix.iap.Inventory
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.logging.useractivity.UserActivityLogger.UserActivityName
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.network.NetworkUtils
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.ConversationAdapter
import com.belberix.ui.customview.dialog.AddFriendAlertDialog
import com.belberix.ui.customview.dialog.AdBlockDialog
import com.belberix.ui.customview.dialog.ChangeBioAlertDialog
import com.belberix.ui.customview.dialog.CoinPurchaseDialog
import com.belberix.ui.customview.dialog.ConfirmJoinGameDialog
import com.belberix.ui.customview.dialog.GroupExistingGamesDialog
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.customview.dialog.ServerMaintenanceDialog
import com.belberix.ui.customview.dialog.UnlimitedLevelsAlertDialog
import com.belberix.ui.customview.dialog.VipPurchaseDialog
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference
import java.util.ArrayList
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.BaseDialog
import unnamed.Conversation
import unnamed.ExceptionUtils
import unnamed.GameSettingsDialog
import unnamed.GameSession
import unnamed.GameType
import unnamed.ConversationExistingGamesDialog
import unnamed.GroupNameDialog
import unnamed.LogDispatcher
import unnamed.PlatoIdDialog
import unnamed.PrivateGroupNameDialog
import unnamed.PublicGroupTable
import unnamed.PurchaseSuccessDialog
import unnamed.Sku
import unnamed.ChatTextMessage
import unnamed.UnlimitedLevelsReminder
import unnamed.UnlockLevelsSuccessDialog
import androidx.appcompat.app.AlertDialog

object PopupUtils {
    /**
     * Returns the object itself, so PopupUtils.instance and PopupUtils refer to the same
     * singleton.
     */
    val instance: PopupUtils get() = this

    /**
     * Shared popup window. This object never assigns a new window here; it only animates and shows
     * the window (showPopupAtBottom) or dismisses and clears it (dismissPopupWindow).
     */
    var popupWindow: PopupWindow? = null
    /**
     * True while an account-deleted dialog was produced and not yet confirmed. That dialog is not
     * cancelable, so only its positive button resets the flag.
     */
    private var accountDeletedShowing = false

    /**
     * Time of the last action that showIfNotRecent let through. It starts at 0, so the first call
     * always passes because the current time is far more than 500 ms past zero.
     */
    private var lastDialogTimeMillis = 0L

    fun showServerMaintenanceDialog(activity: Activity?) {
        showIfNotRecent(activity) { validActivity ->
            if (!ServerMaintenanceDialog.isShowing()) {
                ServerMaintenanceDialog(validActivity).show()
            }
        }
    }

    fun showUnlimitedLevelsDialog(activity: Activity?) {
        showIfNotRecent(activity) {
            if (!Inventory.instance.hasUnlimitedLevels() && UnlimitedLevelsReminder.instance.shouldShow()) {
                // The reminder is marked before the availability check. The reminder therefore
                // counts as handled even when UnlimitedLevelsAlertDialog is unavailable and
                // nothing appears.
                UnlimitedLevelsReminder.instance.markDismissed()

                if (UnlimitedLevelsAlertDialog.isAvailable()) {
                    UnlimitedLevelsAlertDialog(it).show()
                }
            }
        }
    }

    fun showUnlimitedLevelsPurchasedDialog(activity: Activity?) {
        showIfNotRecent(activity) {
            // This guard avoids stacking a second success dialog on top of one already displayed.
            if (!UnlockLevelsSuccessDialog.isDialogDisplayed()) {
                UnlockLevelsSuccessDialog(it).show()
            }
        }
    }

    fun setUnblockUser(activity: Activity?, user: Individual) {
        activity ?: return
        // This method checks isFinishing only now. showDialog checks it again after the 200 ms
        // delay, because the activity may start finishing in between.
        if (activity.isFinishing) {
            return
        }

        // The localized template is formatted with the user's display name as its only argument.
        showDelayedDialog(
                activity,
                R.string.plato_unblock_user,
                R.string.plato_unblock,
                String.format(activity.getString(R.string.plato_unblock_user_text), Util.getAddresseeName(user, activity)))
        {
            // This runs only on the positive button; cancel just closes the dialog.
            BlockedUserUtils.syncBlockedState(user)
        }
    }

    fun showBackupAccountReminder(
            activity: Activity?,
            onBackupClicked: () -> Unit
    ) {
        // The cancel button has no callback, so it only closes the dialog.
        showIfNotRecent(activity) { validActivity ->
            showTitledDialogWithButtons(
                    validActivity,
                    R.string.plato_otdialog_snr_title,
                    validActivity.getString(R.string.plato_otdialog_snr_subtitle),

                    R.string.plato_otdialog_snr_backup,
                    R.string.alert_dialog_cancel,
                    { onBackupClicked() },
                    null
            )
        }
    }

    fun showRoomIsVipOnlyPopup(activity: Activity?) {
        showIfNotRecent(activity) { validActivity ->
            if (VipPurchaseDialog.isAvailable()) {
                VipPurchaseDialog(validActivity).show()
            } else {
                LogDispatcher.logWarning("Can't find VIP item during showing VIP purchase dialog", "error")
                showTitledDialog(validActivity, R.string.vip_room_error_title, validActivity.getString(R.string.vip_room_error_description), R.string.plato_ok)
            }
        }
    }

    fun showInAppLanguageChangeTooDialog(
            activity: Activity?,
            onPositiveButtonClicked: () -> Unit
    ) {
        showIfNotRecent(activity) {
            // An empty title makes showDialog skip setTitle, so this dialog has no title. It is
            // cancelable, and cancel does nothing.
            showDialog(
                    it,
                    "",
                    it.getString(R.string.preferred_language_change_in_app_language_dialog_message),
                    R.string.plato_ok,
                    R.string.plato_cancel,
                    { onPositiveButtonClicked() },
                    null,
                    true)
        }
    }

    fun showRateAppReminder(
            activity: Activity?,
            onRateClicked: () -> Unit
    ) {
        showIfNotRecent(activity) { validActivity ->
            showTitledDialogWithButtons(
                    validActivity,
                    R.string.plato_review_title,
                    validActivity.getString(R.string.plato_review_dialog),

                    R.string.plato_rate,
                    R.string.dialog_should_update_neg_button,
                    { onRateClicked() },
                    null
            )
        }
    }

    fun showShouldUpdatePlatoDialog(
            activity: Activity?,
            onPositiveButtonClicked: () -> Unit
    ) {
        showIfNotRecent(activity) { validActivity ->
            showTitledDialogWithButtons(
                    validActivity,
                    R.string.dialog_should_update_title,
                    validActivity.getString(R.string.dialog_should_update_description),

                    R.string.dialog_update_plato_pos_button,
                    R.string.dialog_should_update_neg_button,
                    { onPositiveButtonClicked() },
                    null
            )
        }
    }

    /**
     * This dialog is not cancelable, so the user must press one of its two buttons to close it.
     */
    fun showGameRequiresUpdateDialog(activity: Activity?, onDismiss: (() -> Unit)? = null) {
        showIfNotRecent(activity) { validActivity ->
            val dialog = showDialog(
                    validActivity,
                    validActivity.getString(R.string.dialog_update_papi_title),
                    validActivity.getString(R.string.dialog_update_papi_description),

                    R.string.dialog_update_plato_pos_button,
                    R.string.dialog_update_papi_neg_button,
                    {
                        // The positive button hands the activity to IntentUtils.rateApp.
                        IntentUtils.instance.rateApp(validActivity)
                    },
                    {
                        // do nothing
                    },
                    false)
            // showDialog returns null for a finishing activity or a non-main thread. In that case
            // no listener is set and onDismiss never runs. Otherwise the listener fires after
            // either button, since AlertDialog buttons dismiss the dialog.
            dialog?.setOnDismissListener {
                onDismiss?.invoke()
            }
        }
    }

    fun showDelayedDialog(activity: Activity, titleId: Int, positiveId: Int, msg: String, onPositiveButtonClick: (() -> Unit)?) {
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // post runs 200 ms later on that thread. If that thread is not the main thread, showDialog
        // rejects the dialog. This path is not throttled by showIfNotRecent.
        Handler().postDelayed({
            showTitledDialogWithButtons(
                    activity,
                    titleId,
                    msg,

                    positiveId,
                    R.string.alert_dialog_cancel,
                    onPositiveButtonClick,
                    null)
        }, 200)
    }

    fun showAddFriendDialog(activity: Activity) {
        showIfNotRecent(activity) {
            AddFriendAlertDialog(it).show()
        }
    }

    fun showTitledDialog(activity: Activity, titleId: Int, msg: String, positiveId: Int): AlertDialog? {
        // A negativeId of -1 tells showDialog to add no negative button, leaving a single button.
        // The dialog is cancelable.
        return showDialog(activity, activity.getString(titleId), msg, positiveId, -1, null, null, true)
    }

    fun showPrivateGroupNameDialog(
            activity: Activity?,
            currentName: String?,
            stringApplied: (String) -> Unit
    ) {
        showIfNotRecent(activity) {
            // currentName may be null and is passed through unchanged.
            GroupNameDialog(it, currentName, stringApplied).show()
        }
    }

    fun showTitledDialogWithButtons(
            activity: Activity,
            titleId: Int,
            msg: String,

            positiveId: Int,
            negativeId: Int,
            onPositiveButtonClick: (() -> Unit)?,
            onNegativeButtonClick: (() -> Unit)?
    )
            : AlertDialog? {
        // This resolves the title resource into a string and always makes the dialog cancelable.
        return showDialog(activity,
                activity.getString(titleId),
                msg,
                positiveId, negativeId,
                onPositiveButtonClick, onNegativeButtonClick,
                true)
    }

    fun showRoomFullErrorPopup(activity: Activity?) {
        showIfNotRecent(activity) {
            val roomMsg = it.getString(R.string.plato_error_room_full_text)
            // This shows a single-OK dialog, throttled like the other wrapped methods.
            showTitledDialog(it, R.string.plato_error_room_full_title, roomMsg, R.string.plato_ok)
        }
    }

    fun showChangePlatoIdDialog(activity: Activity, listener: () -> Unit) {
        showIfNotRecent(activity) {
            PlatoIdDialog(it, listener).show()
        }
    }

    fun showPublicGroupMaxGamesErrorPopup(activity: Activity) {
        val roomMsg = activity.getString(R.string.plato_error_public_group_max_games_text)
        // This call is neither throttled nor checked for a finishing activity before getString.
        // showDialog still refuses a finishing activity. A negativeId of -1 gives an OK-only
        // dialog.
        showTitledDialogWithButtons(activity, R.string.plato_error_public_groups_max_games_title, roomMsg, R.string.plato_ok, -1, null, null)
    }

    fun showGroupGameErrorDialog(activity: Activity, gameTitle: String, onPositiveButtonClick: () -> Unit) {
        showIfNotRecent(activity) {
            // The title is the game's own title string rather than a resource. The positive button
            // is labelled to create a group and runs the caller's action.
            showDialog(
                    it,
                    gameTitle,
                    it.getString(R.string.plato_group_game_error),

                    R.string.plato_create_group,
                    R.string.alert_dialog_cancel,
                    onPositiveButtonClick,
                    null,
                    true)
        }
    }

    fun showAdBlockDialog(activity: Activity?, onPurchaseSuccess: () -> Unit) {
        showIfNotRecent(activity) {
            AdBlockDialog(it, onPurchaseSuccess).show()
        }
    }

    /**
     * Builds and shows an AppCompat alert dialog. It returns null without showing anything when
     * the activity is finishing or the caller is off the main thread. Otherwise it returns the
     * created dialog even if show() failed with BadTokenException, so a non-null result does not
     * prove the dialog is on screen.
     */
    fun showDialog(
            activity: Activity,
            title: String,
            msg: String,
            positiveId: Int, negativeId: Int,
            onPositiveButtonClick: (() -> Unit)?,
            onNegativeButtonClick: (() -> Unit)?,
            cancelable: Boolean
    )
            : AlertDialog? {
        if (activity.isFinishing) {
            return null
        }

        // Looper.myLooper() is null on a thread with no Looper, so such threads are rejected as
        // well as other looper threads.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            ExceptionUtils.reportError("Attempt to show dialog not in main thread")
            return null
        }

        // The bundled AppCompat alert dialog and its builder.
        val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        // Both null and empty titles are skipped, giving a dialog without a title area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        builder.setMessage(msg)
        builder.setCancelable(cancelable)
        // A positive button is always added. When the callback is null, clicking it only closes
        // the dialog.
        builder.setPositiveButton(positiveId, DialogInterface.OnClickListener { _, _ ->
            onPositiveButtonClick?.invoke()
        })
        // -1 is the sentinel for no negative button. Any other value is treated as a string
        // resource id.
        if (negativeId != -1) {
            builder.setNegativeButton(negativeId, DialogInterface.OnClickListener { _, _ ->
                onNegativeButtonClick?.invoke()
            })
        }

        val dialog = builder.create()

        showAlertDialog(activity, dialog)

        return dialog
    }

    private fun showAlertDialog(activity: Activity, dialog: AlertDialog) {
        // The not-focusable state is applied before show() and cleared after it. The activity's
        // system UI visibility is copied onto the dialog between these two steps.
        BaseDialog.setNotFocusable(dialog)
        BaseDialog.copySystemUiVisibility(activity, dialog)

        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            LogDispatcher.logWarning("Unable to show dialog. $e", "error")
        }

        BaseDialog.clearNotFocusable(dialog)
    }

    fun setLeaveGroup(activity: Activity?, group: Group, goBack: Boolean) {
        activity ?: return

        showDelayedDialog(
                activity,
                R.string.plato_leave_group,
                R.string.plato_leave,
                activity.getString(R.string.plato_leave_group_text))
        {
            // The leave request runs only after the user confirms. The first lambda handles
            // success and the second handles failure.
            NetworkUtils.instance.leaveGroup(
                    group,
                    {
                        // Stored sessions for the group are deleted first. The UI updates run only
                        // in that deletion's callback.
                        SQLiteThread.instance.deletePrivateGroupPSessions(group) {
                            // This callback arrives after network and database work, by which time
                            // the activity may be finishing. In that case the UI steps are
                            // skipped, but the group's sessions are already deleted.
                            if (!activity.isFinishing) {
                                App.showToastFormatted(R.string.plato_leave_group_success, group.safeName)

                                App.markConversationRead(group)

                                // Only MainActivity has a group list to refresh; other activities
                                // skip this step.
                                if (activity is MainActivity) {
                                    activity.refreshGroups()
                                }

                                // goBack lets the caller leave the current screen after a
                                // successful leave.
                                if (goBack) {
                                    activity.onBackPressed()
                                }
                            }
                        }
                    },
                    {
                        // The error toast goes through App, so it is shown whether or not the
                        // activity is still alive.
                        App.showToastFormatted(R.string.plato_leave_group_error, group.safeName)
                    }
            )
        }
    }

    fun setLeavePrivateGroup(activity: Activity?, onPositiveButtonClick: () -> Unit) {
        activity ?: return

        showDelayedDialog(
                activity,
                R.string.plato_leave_group,
                R.string.plato_leave,
                activity.getString(R.string.plato_leave_group_text))
        {
            // Unlike setLeaveGroup, all the leave work here is left to the caller's callback.
            onPositiveButtonClick()
        }
    }

    fun showSettingsPopup(mainActivity: MainActivity, gameType: GameType, addressee: Addressee) {
        // A game type with settings opens the settings dialog and starts the game with the JSON
        // chosen there. A game type with no settings dismisses the shared popup window and starts
        // at once with an empty JSONObject. This method is not throttled.
        if (gameType.localeData.settings.isNotEmpty()) {
            GameSettingsDialog(
                    mainActivity,
                    gameType,
                    { settingsJSON -> startGame(WeakReference(mainActivity), settingsJSON, gameType, addressee) })
                    .show()
        } else {
            dismissPopupWindow()
            startGame(WeakReference(mainActivity), JSONObject(), gameType, addressee)
        }
    }

    /**
     * Dispatches on the addressee type: private group, public group, or anything else. The
     * activity is held only through a WeakReference in the async callbacks, so openConversation is
     * skipped if the activity has been collected.
     */
    private fun startGame(wrActivity: WeakReference<MainActivity>, json: JSONObject, gameType: GameType, addressee: Addressee) {
        if (addressee is PrivateGroup) {
            GroupManager.instance.sendGroupPSessionInvitation(
                    wrActivity,
                    addressee.id,
                    gameType,
                    json,
                    { groupForChattingForPSession: Addressee, pSessionId: UUID ->
                        logCreateGame(addressee, gameType.id)
                        val activity1 = wrActivity.get()
                        activity1?.openConversation(groupForChattingForPSession, pSessionId)
                    }
            )

            // The interaction time is updated right after the invitation is sent, without waiting
            // for its callback.
            PrivateGroupDAO.instance.updatePrivateGroupInteractionTime(addressee.id)
        } else if (addressee is PublicGroup) {
            GroupManager.instance.sendGroupPSessionInvitation(
                    wrActivity,
                    addressee.id,
                    gameType,
                    json,
                    { groupForChattingForPSession: Addressee, pSessionId: UUID ->
                        logCreateGameInRoom(gameType.id, addressee.id.toString())
                        val activity1 = wrActivity.get()
                        activity1?.openConversation(groupForChattingForPSession, pSessionId)
                    }
            )
        } else {
            // In this branch the game is logged immediately after createGame. The group branches
            // log only inside their success callbacks.
            App.createGame(gameType, addressee, json)
            logCreateGame(addressee, gameType.id)
        }
    }

    private fun logCreateGame(addressee: Addressee, id: String) {
        // Only Individual counts as a friend game. A PrivateGroup reaching here from startGame is
        // logged as createGameInGroup, and the second id is null.
        val userActivityName = if (addressee is Individual) {
            UserActivityName.createGameWithFriend
        } else {
            UserActivityName.createGameInGroup
        }

        UserActivityLogger.logActivityWithIds(userActivityName, id, null)
    }

    private fun logCreateGameInRoom(gameId: String, roomId: String) {
        UserActivityLogger.logActivityWithIds(UserActivityName.createGameInRoom, gameId, roomId)
    }

    /**
     * Returns true only when a window existed and was dismissed. Clearing the field means an
     * immediate second call returns false.
     */
    fun dismissPopupWindow(): Boolean {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
            popupWindow = null

            return true
        }

        return false
    }

    fun setRemoveGamePopup(mainActivity: MainActivity?, pool: Conversation) {
        mainActivity ?: return

        // This confirmation is shown at once, with no delay and no throttle.
        showTitledDialogWithButtons(
                mainActivity,
                R.string.plato_remove_game,
                mainActivity.getString(R.string.plato_remove_game_text),

                R.string.plato_remove,
                R.string.alert_dialog_cancel,
                {
                    // isRemovable is checked when the user clicks, not when the dialog opens. A
                    // conversation that stopped being removable in between is left untouched.
                    if (pool.isRemovable()) {
                        NetworkUtils.instance.closePool(pool)
                        mainActivity.refreshAfterGameHub(pool)
                    }
                },
                null
        )
    }

    fun setBlockUser(activity: Activity?, user: Individual) {
        activity ?: return

        // Unlike setUnblockUser, there is no isFinishing check before the delay. showDialog still
        // checks it when the dialog is finally shown.
        showDelayedDialog(
                activity,
                R.string.plato_block_user,
                R.string.plato_block,
                String.format(activity.getString(R.string.plato_block_user_text), Util.getAddresseeName(user, activity)))
        {
            BlockedUserUtils.blockPrivateUser(user, R.string.plato_block_success)
        }
    }

    fun reportIndividual(reported: Individual, params: ReportUserPoster.Params) {
        // The user is blocked on both success and failure of the report, with the same success
        // message. On failure the error is also logged.
        ReportUserPoster.reportUser(
                params,
                {
                    BlockedUserUtils.blockPrivateUser(reported, R.string.plato_block_report_success)
                },
                {
                    BlockedUserUtils.blockPrivateUser(reported, R.string.plato_block_report_success)
                    LogDispatcher.logWarning(it, "error")
                }
        )
    }

    fun reportPlatoId(platoId: String, params: ReportUserPoster.Params) {
        // Same flow as reportIndividual, but the user is blocked by platoId through the
        // public-user path.
        ReportUserPoster.reportUser(
                params,
                {
                    BlockedUserUtils.blockPublicUser(platoId, R.string.plato_block_report_success)
                },
                {
                    BlockedUserUtils.blockPublicUser(platoId, R.string.plato_block_report_success)
                    LogDispatcher.logWarning(it, "error")
                }
        )
    }

    fun showPopupAtBottom(view: View?) {
        // This does nothing for a null view or while popupWindow is null. Otherwise the popup's
        // animation is set before it is shown, anchored at the bottom with zero offsets.
        view ?: return

        if (popupWindow != null) {
            popupWindow!!.animationStyle = R.style.PopupAnimation
        }
        if (popupWindow != null) {
            popupWindow!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        }
    }

    // Runs the action only for a usable activity and at most once every 500 ms
    private fun <T : Activity> showIfNotRecent(
            activity: T?,
            action: (T) -> Unit
    ) {
        // A null or finishing activity returns early without touching the timestamp, so it does
        // not start a new 500 ms window.
        if (activity == null || activity.isFinishing) {
            return
        }

        val currentTime = System.currentTimeMillis()
        // For example, with the last pass at 10,000 ms, a call at 10,300 gives 300 < 500 and is
        // dropped, while a call at 10,600 passes. Dropped calls do not move the timestamp.
        val isRecent = currentTime - lastDialogTimeMillis < 500

        if (!isRecent) {
            // The timestamp is set before the action runs. A pass still starts the 500 ms window
            // even if the action's own guard then shows nothing.
            lastDialogTimeMillis = currentTime

            action.invoke(activity)
        }
    }

    fun showChangeBioDialog(activity: Activity, initialBioValue: String, onBioChanged: () -> Unit) {
        showIfNotRecent(activity) {
            // The outer activity is used here; it is the same object as the lambda argument.
            ChangeBioAlertDialog(activity, initialBioValue, onBioChanged).show()
        }
    }

    fun showPrivateGroupDescriptionDialog(activity: Activity?, currentDescription: String?, stringApplied: (String) -> Unit) {
        // The description is edited with PrivateGroupNameDialog; currentDescription may be null.
        showIfNotRecent(activity) { validActivity ->
            PrivateGroupNameDialog(validActivity, currentDescription, stringApplied).show()
        }
    }

    fun showPublicGroupExistingGamesDialog(
            mainActivity: MainActivity,
            gameType: GameType,
            tablesProvider: () -> List<PublicGroupTable>,
            onExistingGameClickListener: (PublicGroupTable) -> Unit,
            onStartNewGameClickListener: () -> Unit
    ) {
        showIfNotRecent(mainActivity) {
            // The tables are passed as a provider function rather than a list, so the dialog can
            // fetch them itself.
            GroupExistingGamesDialog(
                    mainActivity,
                    gameType,
                    tablesProvider,
                    onExistingGameClickListener,
                    onStartNewGameClickListener)
                    .show()
        }
    }

    fun showConversationExistingGamesDialog(
            activity: Activity,
            pSessions: ArrayList<App.PSession>,
            onExistingGameClick: (App.PSession) -> Unit,
            onNewGameClick: (GameType) -> Unit
    ) {
        showIfNotRecent(activity) {
            // The existing sessions list is passed as is; a new game choice reports back the
            // chosen GameType.
            ConversationExistingGamesDialog(
                    activity,
                    pSessions,
                    onExistingGameClick,
                    onNewGameClick)
                    .show()
        }
    }

    fun showResendPopup(activity: Activity, message: Message, adapter: ConversationAdapter) {
        // Resend is the positive button and delete is the negative one. This dialog is not
        // throttled and is cancelable, and cancelling leaves the message as it is.
        showTitledDialogWithButtons(
                activity,
                R.string.plato_error_send_message,
                activity.getString(R.string.plato_delete_resend_text),

                R.string.plato_resend,
                R.string.plato_delete,
                {
                    // A TEXT message or a public group message is deleted and removed from the
                    // adapter before resending. Any other type does nothing on resend.
                    if (message.type == Message.Type.TEXT) {
                        message.delete()
                        adapter.removeMessage(message.localId)

                        // The cast assumes that messages of these two types are always ChatTextMessage
                        // instances.
                        val textMessage = message as ChatTextMessage
                        MessageManager.instance.sendTextMessage(textMessage.text, message.addressee)
                    } else if (message.type == Message.Type.PUBLIC_GROUP_TEXT_MESSAGE) {
                        message.delete()
                        adapter.removeMessage(message.localId)

                        val textMessage = message as ChatTextMessage
                        GroupManager.instance.sendPublicGroupMessage(activity, textMessage.text, message.addressee.id)
                    }
                },
                {
                    // Delete removes the message from storage and from the adapter, using the same
                    // localId as the resend path.
                    message.delete()
                    adapter.removeMessage(message.localId)
                })
    }

    fun showProfileCard(activity: MainActivity, params: ProfileCardDialog.DialogValues) {
        // No profile card is shown for the bot account; the check uses equals through !=.
        if (App.platoBot != params.individual) {
            showIfNotRecent(activity) {
                ProfileCardDialog(it, params).show()
            }
        }
    }

    fun showAccountDeletedDialog(activity: Activity) {
        // The flag blocks a repeat account-deleted dialog even after the 500 ms throttle window
        // has passed.
        if (!accountDeletedShowing) {
            showIfNotRecent(activity) {
                val dialog = showDialog(
                        it,
                        it.getString(R.string.dialog_deleted_title),
                        it.getString(R.string.dialog_deleted_message),

                        R.string.dialog_deleted_positive,
                        -1,
                        {
                            // The flag is cleared before the activity finishes, so a later
                            // activity can show the dialog again.
                            accountDeletedShowing = false

                            // This finishes the activity that was passed in, which is the same
                            // object as the lambda's it.
                            activity.finish()
                        },
                        null,
                        false)

                // Set after showDialog returns, only when a dialog was produced.
                accountDeletedShowing = dialog != null
            }
        }
    }

    fun showCoinPurchaseDialog(activity: MainActivity?, itemPurchaseParams: ItemPurchaseDialog.ItemPurchaseParams? = null) {
        // itemPurchaseParams defaults to null when the caller gives no item context.
        showIfNotRecent(activity) {
            CoinPurchaseDialog(it, itemPurchaseParams).show()
        }
    }

    fun showItemPurchaseDialog(activity: MainActivity?, itemPurchaseParams: ItemPurchaseDialog.ItemPurchaseParams, lastPurchasedCoinBundle: Sku? = null) {
        // lastPurchasedCoinBundle defaults to null.
        showIfNotRecent(activity) { validActivity ->
            ItemPurchaseDialog(validActivity, itemPurchaseParams, lastPurchasedCoinBundle).show()
        }
    }

    fun showItemPurchaseSuccessDialog(activity: Activity?, sku: Sku, callback: () -> Unit) {
        // The callback is handed to PurchaseSuccessDialog unchanged.
        showIfNotRecent(activity) { validActivity ->
            PurchaseSuccessDialog(validActivity, sku, callback).show()
        }
    }

    fun showConfirmJoinGameDialog(activity: Activity?, table: PublicGroupTable, onJoinClicked: () -> Unit) {
        // This overload takes a public group table; the next overload takes a GameSession instead.
        showIfNotRecent(activity) { validActivity ->
            ConfirmJoinGameDialog(validActivity, table, onJoinClicked).show()
        }
    }

    fun showConfirmJoinGameDialog(activity: Activity?, game: GameSession, onJoinClicked: () -> Unit) {
        // This overload is the same as the table version but takes a GameSession.
        showIfNotRecent(activity) { validActivity ->
            ConfirmJoinGameDialog(validActivity, game, onJoinClicked).show()
        }
    }

    fun showMustUpdatePlatoDialog(activity: Activity?, onPositiveButtonClicked: () -> Unit, onNegativeButtonClicked: () -> Unit) {
        showIfNotRecent(activity) {
            // Unlike the should-update dialog, this one is not cancelable and both buttons need a
            // callback, so the user must choose one action.
            showDialog(
                    it,
                    it.getString(R.string.dialog_must_update_title),
                    it.getString(R.string.dialog_must_update_description),

                    R.string.dialog_update_plato_pos_button,
                    R.string.dialog_must_update_neg_button,
                    {
                        onPositiveButtonClicked()
                    },
                    {
                        onNegativeButtonClicked()
                    },
                    false)
        }
    }


}
