/*
 * Deletes the user's account behind two confirmations: the typed value must equal the display
 * name, and then a titled popup must be accepted. Accepting loads pending messages through
 * SQLiteThread and converts each one into a PendingMessageRef. It then deletes stored credentials
 * through GoogleBackupManager. NetworkUtils.notifyChange runs only inside that deletion callback,
 * so credentials are removed before the change is sent.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import com.plato.android.R
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Group
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.utils.GoogleBackupManager
import com.belberix.utils.PopupUtils
import unnamed.PendingMessageRef
import unnamed.BaseEditDialog
import unnamed.EmptyMessage
import unnamed.GroupMessage
import unnamed.ItemList
import unnamed.VersionId

/**
 * Asks the user to type a value. Only an exact match with App.me.displayName leads on to the
 * second confirmation and then deletion.
 */
class DeleteAccountAlertDialog(activity: Activity) : BaseEditDialog(activity) {
    override val title: String get() {
        return getString(R.string.dialog_delete_account_title)
    }

    override val hint: String get() {
        // The hint shows the exact value that onConfirmed compares against.
        return App.me.displayName
    }

    override fun getProgressText(): String {
        return getString(R.string.dialog_delete_account_confirming_id)
    }

    /**
     * The argument is ignored, so every failure shows the same fixed text.
     */
    override fun formatErrorText(errorText: String?): String {
        return getString(R.string.dialog_delete_account_failed)
    }

    override val minLength: Int get() {
        return 12
    }

    override val maxLength: Int get() {
        return Int.MAX_VALUE
    }

    override fun onConfirmed(inputString: String) {
        // The comparison is exact and case-sensitive: with a display name of "Alice", typing
        // "alice" goes to the error branch.
        if (inputString == App.me.displayName) {
            dismiss()

            //This will end up calling NetworkUtils.instance.notifyChange(...)
            PopupUtils.instance.showTitledDialogWithButtons(
                    activity,
                    R.string.dialog_delete_confirmation_title,
                    getString(R.string.dialog_delete_confirmation_text),
                    R.string.dialog_delete_confirmation_positive,
                    R.string.dialog_delete_confirmation_negative,
                    { SQLiteThread.instance.loadPendingMessages(this::onPendingMessagesLoaded) },
                    null)
        } else {
            // On a mismatch the dialog stays open. The empty argument makes no difference, because
            // formatErrorText ignores its input.
            showError("")
        }
    }

    /**
     * Builds one PendingMessageRef for each pending message. Each one copies the addressee id into
     * the destination and uses receivedTime as requestId.
     */
    private fun onPendingMessagesLoaded(messages: ArrayList<Message>) {
        val messagesWithIds: MutableList<PendingMessageRef> = ArrayList()
        for (message in messages) {
            // The destination type follows the addressee: a Group gives GroupMessage, and any
            // other addressee gives EmptyMessage.
            val thisEvent = if (message.addressee is Group) GroupMessage() else EmptyMessage()
            val versionId = VersionId()
            // The addressee id's upper and lower parts map onto the major and minor fields.
            versionId.major = message.addressee.id.upper
            versionId.minor = message.addressee.id.lower
            thisEvent.id = versionId
            val msg = PendingMessageRef()
            msg.destination = thisEvent
            msg.requestId = message.receivedTime
            messagesWithIds.add(msg)
        }
        GoogleBackupManager.instance.deleteCredentials(activity, object : GoogleBackupManager.CredentialsDeleteListener {
            override fun onDeleted() {
                if (messagesWithIds.isEmpty()) {
                    // With no pending messages, null is sent rather than an empty ItemList.
                    NetworkUtils.instance.notifyChange(null)
                } else {
                    val changeList = ItemList()
                    changeList.items = messagesWithIds.toTypedArray()
                    NetworkUtils.instance.notifyChange(changeList)
                }
            }
        })
    }
}
