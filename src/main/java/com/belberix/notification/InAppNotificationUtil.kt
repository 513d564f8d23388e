/*
 * Decides whether an incoming Message should raise a system notification while MainActivity is
 * open, and if so builds and posts it. showMessageNotification runs the
 * shouldShowMessageNotification filter, then hands displayNotification to the shared throttle.
 * displayNotification repeats the filter, works out the title, text, channel and id, and starts a
 * NotificationTask that builds and posts the notification on a background thread. Text
 * notifications that share an id build up in activeNotifications, so a later one lists every
 * queued message; cancelAddresseeNotification is the only code that clears such a queue. Ids are
 * hash codes of strings or objects, so each cancel call must hash the same value the id was
 * computed from.
 */
package com.belberix.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.messages.IANMessage
import com.belberix.messages.Message
import com.belberix.rooms.BlockedTableManager
import com.belberix.rooms.GroupManager
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PrivateGroupFragment
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import plato.lib.common.UUID
import unnamed.AcceptanceMessage
import unnamed.FriendInvitationMessage
import unnamed.GameMessage
import unnamed.LogDispatcher
import unnamed.MatchMadeMessage
import unnamed.MoveMessage
import unnamed.PlayerPictures
import unnamed.PrefsHelper
import unnamed.PerfTracer
import unnamed.ThrottledAction

/**
 * Holds no per-activity state: the activity is passed into each call, while activeNotifications
 * and throttle are shared by every caller in the process.
 */
object InAppNotificationUtil {

    /**
     * Values for a NotificationChannel. createChannelInfo builds them on the calling thread, and
     * NotificationTask registers the channel from them before posting.
     */
    internal class ChannelInfo(
        val name: String,
        val importance: Int,
        val channelId: String,
        val description: String
    )

    /**
     * Content of one posted notification. groupId holds the value from getChannelId and is used as
     * the notification group key; id is the value from computeNotificationId.
     */
    private class QueuedNotification(
        val title: String,
        val description: String,
        val groupId: String,
        val id: Int
    ) {
        /**
         * Captured when the object is built in displayNotification, before the background task
         * runs; it becomes this entry's timestamp in the MessagingStyle list.
         */
        val timestamp: Long = Date().time
    }

    /**
     * Maps a notification id to every TEXT QueuedNotification posted under it since the last
     * cancelAddresseeNotification for that id. It is a concurrent map because NotificationTask
     * writes to it from a background thread.
     */
    private val activeNotifications = ConcurrentHashMap<Int, ArrayList<QueuedNotification>>()

    // used so that bursts of messages don't cause in-app notifications to
    // be displayed too rapidly (5 second window).
    private val throttle = ThrottledAction(5000)

    /**
     * Applies rejection rules in order, so an earlier rule wins: official or bot addressee,
     * favorite addressee, non-game public group message, blocked table, then type-specific
     * visibility checks. For example, a GameMessage for a blocked session returns false even when
     * its type would otherwise be shown.
     */
    private fun shouldShowMessageNotification(activity: MainActivity,
                                              msg: Message) : Boolean {
        // Stopped in the finally block so every early return still ends the trace.
        val trace = PerfTracer.startTrace("InAppNotificationUtil.shouldShowMessageNotification")
        try {
            // Whatever the message, if its intended for plato official,
            // ignore it
            if (msg.addressee == App.officialAccount || msg.addressee == App.botAccount) {
                return false
            }

            if (App.favoriteAddressees.contains(msg.addressee)) {
                return false
            }

            // True for any GameMessage, not only one addressed to a group; the blocked-table check
            // below relies on this to make its cast.
            val isGroupMessage = msg is GameMessage
            val isPublicGroupMessage = Addressee.isPublicGroup(msg.addressee)

            // public group messages are only shown for game messages...
            if (!isGroupMessage && isPublicGroupMessage) {
                return false
            }

            // ...and not when the table is blocked
            if (isGroupMessage && BlockedTableManager.isBlocked((msg as GameMessage).sessionId)) {
                return false
            }

            // Updated in-app notifications
            if (msg.type == Message.Type.IN_APP_NOTIFICATION) {
                msg as IANMessage
                return !((msg.ianType == IANMessage.IANType.GROUP_MESSAGE) && isGroupMessageVisible(activity, msg))
            }

            // While on the conversations screen only friend invitations are shown
            if (activity.isOnConversations && msg.type != Message.Type.FRIEND_INVITATION)
                return false;

            return when {
                msg.type == Message.Type.TEXT ||
                        msg.type == Message.Type.MATCH_MADE ||
                        msg.type == Message.Type.RICH_CONTENT ||
                        msg.type == Message.Type.ACQUIRED_ITEM -> {
                    // Shown only when neither the conversation nor the game screen for this
                    // addressee is in front, and only when the message was received rather than
                    // sent.
                    !isConversationVisible(activity, msg) && !isGameViewingMessage(activity, msg) && msg.isIncoming()
                }
                msg.type == Message.Type.FRIEND_INVITATION -> {
                    msg.isIncoming() && !activity.isPeopleListFiltered
                }
                msg.type == Message.Type.MOVE -> {
                    // Passes false so that, for Group addressees, the game screen suppresses the
                    // notification only when it is showing this same session.
                    if (!isConversationVisible(activity, msg) && !isGameViewingMessage(activity, msg, false)) {
                        return true
                    }

                    return false
                }
                msg.type == Message.Type.PSESSION_INVITATION -> {
                    // Invitations addressed to a public group whose id appears in
                    // GroupManager.publicGroupList are dropped.
                    if (isPublicGroupMessage) {
                        for (group in GroupManager.publicGroupList) {
                            if (msg.addressee.publicGroupId == group.id) {
                                return false
                            }
                        }
                    }

                    // Display a notification that someone has invited you to play a game.
                    return (msg.isIncoming() &&
                            !isConversationVisible(activity, msg) &&
                            !isGameViewingMessage(activity,msg))
                }
                msg.type == Message.Type.PSESSION_INVITATION_RESPONSE -> {
                    // Requires every PSESSION_INVITATION_RESPONSE to be an AcceptanceMessage. A
                    // declined response is never shown, because isAcceptedValue must be true.
                    val accMessage = msg as AcceptanceMessage

                    // Display a notification that someone has accepted an invitation
                    // to play a game.
                    msg.isIncoming() &&
                            accMessage.isAcceptedValue &&
                            !isConversationVisible(activity, msg) &&
                            !isGameViewingMessage(activity, msg, false)
                }
                else -> {
                    // Every other type gets no notification. As a result, messages that pass this
                    // filter never reach the warning branches in createChannelInfo, getChannelId
                    // or createContentIntent.
                    false
                }
            }
        } finally {
            trace.stop()
        }
    }

    /**
     * Shows an in app notification if needed
     */
    fun showMessageNotification(activity: MainActivity, message: Message) {
        val trace = PerfTracer.startTrace("InAppNotificationUtil.showMessageNotification")
        try {
            // Filtering first avoids scheduling throttled work for messages that would be dropped
            // anyway.
            if (!shouldShowMessageNotification(activity, message))
                return

            // We use a throttled action so that bursts of inbound messages do not
            // cause an overwhelming ammount of in-app notifications
            // We take a WeakReference to the activity so that a MainActivity destroyed during
            // the Throttle window is not kept alive by the closure.
            throttle.run2 {
                displayNotification(WeakReference(activity), message)
            }
        } finally {
            trace.stop()
        }
    }

    private fun displayNotification(wrActivity: WeakReference<MainActivity>, message: Message) {
        // Returns quietly if the activity was collected while the throttled action was waiting.
        val activity = wrActivity.get() ?: return
        // Checked again because the throttle may run this after a delay.
        if (!shouldShowMessageNotification(activity, message))
            return

        // For public group messages, the addressee used for the avatar is the group from
        // GroupManager, not the message's own addressee; all other messages keep their own
        // addressee.
        val groupId = message.addressee.publicGroupId
        val addressee = if (Addressee.isPublicGroup(message.addressee) && groupId != null) {
            GroupManager.getAddressee(groupId)
        } else message.addressee

        val title = getNotificationTitle(message)
        // A null description becomes an empty string, so the queued text and the MessagingStyle
        // body are never null.
        val description = message.describe(activity.resources) ?: ""
        val channelId = getChannelId(message)
        // The same id is used when posting, so a newer notification with this id replaces the
        // earlier one. For example, two MOVE GameMessages for one session both get
        // sessionId.hashCode().
        val notificationId = computeNotificationId(message)

        val notificationData = QueuedNotification(title, description, channelId, notificationId)

        // Channel data exists only on API 26+. Below that, channelInfo is null, NotificationTask
        // skips channel registration and the builder gets an empty channel id.
        val channelInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            createChannelInfo(activity, message)
        } else null

        // Every argument travels as Any? and is read back by position in doInBackground, so this
        // order must match indexes 0 to 4 there.
        NotificationTask().execute(WeakReference(activity), notificationData, channelInfo, message, addressee)
    }

    /**
     * Cancels by addressee.hashCode(), the id computeNotificationId gives TEXT, RICH_CONTENT,
     * ACQUIRED_ITEM and IN_APP_NOTIFICATION messages. It also drops the text queue, so the next
     * text message starts a fresh single-message notification.
     */
    fun cancelAddresseeNotification(activity: MainActivity, addressee: Addressee) {
        val canceller = NotificationManagerCompat.from(activity)
        canceller.cancel(addressee.hashCode())
        activeNotifications.remove(addressee.hashCode())
    }

    /**
     * Matches the id FRIEND_INVITATION notifications are posted under, addressee.id.hashCode().
     */
    fun cancelConversationNotification(activity: MainActivity, addressee: Addressee) {
        val canceller = NotificationManagerCompat.from(activity)
        canceller.cancel(addressee.id.hashCode())
    }

    /**
     * Uses the hash of the session id object itself, as computeNotificationId does for MOVE,
     * MATCH_MADE and PSESSION_INVITATION_RESPONSE GameMessages.
     */
    fun cancelPSessionNotification(activity: MainActivity, pSession: App.PSession) {
        val canceller = NotificationManagerCompat.from(activity)
        canceller.cancel(pSession.sessionId.hashCode())
    }

    /**
     * Hashes the string form of the id, which is how computeNotificationId builds ids for
     * PSESSION_INVITATION GameMessages; this is a different value from the object hash used by
     * cancelPSessionNotification.
     */
    fun cancelPSessionIdNotification(activity: MainActivity, pSessionId: UUID) {
        val canceller = NotificationManagerCompat.from(activity)
        canceller.cancel(pSessionId.toString().hashCode())
    }

    /**
     * Picks ids so that related messages replace one another: one per game session for game types,
     * one per addressee id for friend invitations, and one per addressee otherwise. A game-type
     * message that is not a GameMessage falls back to the addressee hash.
     */
    private fun computeNotificationId(message: Message) : Int {
        return when (message.type) {
            Message.Type.PSESSION_INVITATION ->
                if (message is GameMessage) message.sessionId.toString().hashCode() else message.addressee.hashCode()

            Message.Type.FRIEND_INVITATION ->
                message.addressee.id.hashCode()

            Message.Type.MOVE ->
                if (message is GameMessage) message.sessionId.hashCode() else message.addressee.hashCode()

            Message.Type.MATCH_MADE ->
                if (message is GameMessage) message.sessionId.hashCode() else message.addressee.hashCode()

            Message.Type.PSESSION_INVITATION_RESPONSE ->
                if (message is GameMessage) message.sessionId.hashCode() else message.addressee.hashCode()

            else -> message.addressee.hashCode()
        }
    }

    /**
     * Public group titles read as the group name followed by the message addressee's name in
     * parentheses; for example, group Lobby and addressee Table 3 give "Lobby (Table 3)". The cast
     * and the !! require every public-group addressee to be a Group with a publicGroupId.
     */
    private fun getNotificationTitle(message: Message) : String {
        return if (Addressee.isPublicGroup(message.addressee)) {
            val group = message.addressee as Group
            val name = GroupManager.getAddressee(group.publicGroupId!!).safeName
            name + " (" + message.addressee.safeName + ")"
        } else if (message.type == Message.Type.MATCH_MADE ||
                message.type == Message.Type.FRIEND_INVITATION ||
                message.type == Message.Type.IN_APP_NOTIFICATION) {
            message.addressee.safeName
        } else {
            // Remaining types are titled with the individual sender's name; when there is no
            // individual, the title is empty.
            message.individual?.let { it.safeName } ?: ""
        }
    }

    /**
     * Maps each notifiable type to one of three channels. The ids here must equal those returned
     * by getChannelId, because the channel is registered from this object while
     * QueuedNotification.groupId comes from getChannelId.
     */
    private fun createChannelInfo(activity: MainActivity, message: Message) : ChannelInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (message.type) {
                Message.Type.PSESSION_INVITATION,
                Message.Type.FRIEND_INVITATION -> {
                    val name = activity.resources.getString(R.string.notification_channel_invitations)
                    val priority = NotificationManager.IMPORTANCE_DEFAULT
                    val id = "invitationsChannelId"
                    val channelDescription = activity.resources.getString(R.string.notification_channel_invitations_desc)
                    return ChannelInfo(
                        name,
                        priority,
                        id,
                        channelDescription
                    )
                }

                Message.Type.TEXT,
                Message.Type.RICH_CONTENT,
                Message.Type.IN_APP_NOTIFICATION,
                Message.Type.ACQUIRED_ITEM -> {
                    val name = activity.resources.getString(R.string.notification_channel_messages)
                    val priority = NotificationManager.IMPORTANCE_DEFAULT
                    val id = "msgChannelId"
                    val channelDescription = activity.resources.getString(R.string.notification_channel_messages_desc)
                    return ChannelInfo(
                        name,
                        priority,
                        id,
                        channelDescription
                    )
                }

                Message.Type.MOVE,
                Message.Type.MATCH_MADE,
                Message.Type.PSESSION_INVITATION_RESPONSE -> {
                    val name = activity.resources.getString(R.string.notification_channel_game)
                    // Game events get high importance; the invitation and message channels use
                    // default importance.
                    val priority = NotificationManager.IMPORTANCE_HIGH
                    val id = "gamesChannelId"
                    val channelDescription = activity.resources.getString(R.string.notification_channel_game_desc)
                    return ChannelInfo(
                        name,
                        priority,
                        id,
                        channelDescription
                    )
                }

                else -> {
                    // Unlisted types return null, so no channel is registered and the notification
                    // is built with an empty channel id.
                    LogDispatcher.logWarning("Message of this type should not be showing a " +
                            "message notification... ${message.type}", "error")
                    return null
                }
            }
        }

        return null
    }

    /**
     * The result is used as the notification group key, not as the channel. Below API 24, and for
     * unlisted types, every notification shares the group "plato".
     */
    private fun getChannelId(message: Message) : String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            when (message.type) {
                Message.Type.PSESSION_INVITATION,
                Message.Type.FRIEND_INVITATION -> "invitationsChannelId"

                Message.Type.TEXT,
                Message.Type.RICH_CONTENT,
                Message.Type.IN_APP_NOTIFICATION,
                Message.Type.ACQUIRED_ITEM -> "msgChannelId"

                Message.Type.MOVE,
                Message.Type.MATCH_MADE,
                Message.Type.PSESSION_INVITATION_RESPONSE -> "gamesChannelId"

                else -> {
                    LogDispatcher.logWarning("Message of this type should not be showing a " +
                            "message notification... ${message.type}", "error")
                    "plato"
                }
            }
        } else {
            "plato"
        }
    }

    /**
     * Builds and posts the notification on AsyncTask's background thread. It reaches the activity
     * only through a WeakReference and gives up if the activity has been collected.
     */
    private class NotificationTask : AsyncTask<Any?, Void, Void>() {
        override fun doInBackground(vararg params: Any?): Void? {
            // Each safe cast returns null when an argument is missing or of the wrong type, so a
            // mismatched call posts nothing; only channelInfo may be null.
            val wrActivity = params[0] as? WeakReference<*> ?: return null
            val activity = wrActivity.get() as? Context ?: return null
            val notificationData = params[1] as? QueuedNotification ?: return null
            val channelInfo = params[2] as? ChannelInfo
            val message = params[3] as? Message ?: return null
            val addressee = params[4] as? Addressee ?: return null

            // Without channel info, the builder gets an empty channel id.
            val channelId = channelInfo?.channelId ?: ""
            channelInfo?.let { createNotificationChannel(activity, it) }

            val defaultDescription = notificationData.description
            // A null intent means no notification is posted; for example, a room group text with
            // no matching open session produces a null intent.
            val pIntent =
                createContentIntent(activity, message) ?: return null

            // Always show friend invitation avatar unless user set preference for hidden avatars
            val showAvatar = message !is FriendInvitationMessage || !PrefsHelper.isHideFriendAvatars(activity)
            val bitmap = PlayerPictures.getAddresseeBitmap(activity, addressee, showAvatar)

            var bigTextStyle: NotificationCompat.MessagingStyle? = null
            var description = defaultDescription
            // Only TEXT messages are queued. Other types post a single-message notification that
            // replaces any earlier one with the same id.
            if (message.type == Message.Type.TEXT) {
                // Text messages with the same notification id are collected into one notification.
                var queue = activeNotifications[notificationData.id]
                if (queue == null) {
                    queue = ArrayList()
                    queue.add(notificationData)
                    activeNotifications[notificationData.id] = queue
                } else {
                    queue.add(notificationData)
                }

                // With two or more queued entries, the notification switches to MessagingStyle and
                // lists every entry in the order added. For example, a third text under one id
                // reads "3 new messages from <title>" and shows three lines, each named by that
                // entry's own title.
                if (queue.size > 1) {
                    val userPerson = Person.Builder().apply { setName(notificationData.title) }.build()
                    bigTextStyle = NotificationCompat.MessagingStyle(userPerson)
                    description = "${queue.size} new messages from ${notificationData.title}"

                    for (note in queue) {
                        val body = note.description
                        val timestamp = note.timestamp
                        val userName = note.title
                        val person = Person.Builder()
                            .apply { setName(userName) }
                            .build()
                        bigTextStyle.addMessage(
                            body,
                            timestamp,
                            person
                        )
                    }
                }
            }

            // 1 and 0 are NotificationCompat.PRIORITY_HIGH and PRIORITY_DEFAULT. On API 26+ the
            // channel importance governs instead of this priority.
            val flag = gameMessageFlag(message)
            val notifBuilder = NotificationCompat.Builder(
                activity,
                channelId
            )
            notifBuilder.setSmallIcon(R.drawable.plato_official_icon)
            notifBuilder.setContentTitle(notificationData.title)
            notifBuilder.setContentText(description)
            // -1 is DEFAULT_ALL, meaning the default sound, vibration and lights.
            notifBuilder.setDefaults(-1)
            notifBuilder.setPriority(flag)
            notifBuilder.setContentIntent(pIntent)
            notifBuilder.setGroup(notificationData.groupId)
            notifBuilder.setAutoCancel(true)
            // Auto-cancel removes the notification when it is tapped. Only-alert-once stops
            // re-posts under an existing id, such as a growing text queue, from alerting again.
            notifBuilder.setOnlyAlertOnce(true)

            if (bitmap != null) {
                notifBuilder.setLargeIcon(bitmap)
            }

            // On API 21+, replaces the small icon set above with the notification variant and
            // tints it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notifBuilder.setSmallIcon(R.drawable.plato_notification_small_icon)
                notifBuilder.setColor(MainActivity.Palette.darkBlueColor)
            }

            bigTextStyle?.let {
                notifBuilder.setStyle(it)
            }

            // The activity is read again because it may have been collected while the bitmap and
            // style were being built.
            val context1 = wrActivity.get() as Context?
                ?: return null

            val canceller = NotificationManagerCompat.from(context1)
            // Failures while posting are logged and swallowed, so the background task still ends
            // normally.
            try {
                canceller.notify(notificationData.id, notifBuilder.build())
            } catch (e: Throwable) {
                LogDispatcher.logError(e, "Error while showing InAppNotification")
            }

            return null
        }

        /**
         * Called before every post. NotificationManager accepts a repeated
         * createNotificationChannel with the same id and does not reset the user's importance
         * setting.
         */
        private fun createNotificationChannel(context: Context, channelInfo: ChannelInfo) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = channelInfo.name
                val importance = channelInfo.importance

                val channel = NotificationChannel(channelInfo.channelId, name, importance)
                channel.description = channelInfo.description

                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(channel)
            }
        }

        /**
         * Builds the intent that reopens MainActivity with InApp extras naming the addressee, the
         * optional session and the message type. The request code differs by kind and target, so
         * intents for different conversations are kept apart; FLAG_UPDATE_CURRENT replaces the
         * extras of a matching earlier intent.
         */
        private fun createContentIntent(context: Context, message: Message) : PendingIntent? {
            val intent = Intent(context, MainActivity::class.java)
            val notificationId: Int = when (message.type) {
                // Every friend invitation shares one fixed request code, so tapping any of them
                // delivers the extras of the latest one.
                Message.Type.FRIEND_INVITATION -> -1812884518

                Message.Type.PSESSION_INVITATION,
                Message.Type.IN_APP_NOTIFICATION -> {
                    val addrKey = message.addressee.key
                    intent.putExtra("InAppAddresseeKey", addrKey)
                    ("invitations$addrKey".hashCode())
                }

                Message.Type.ACQUIRED_ITEM,
                Message.Type.RICH_CONTENT,
                Message.Type.TEXT -> {
                    val addrKey = message.addressee.key
                    // A group text needs an open session whose message went to the same addressee
                    // id, and the first match in App.sessions wins.
                    if (Addressee.isPublicGroup(message.addressee) || Addressee.isPrivateGroup(message.addressee)) {
                        // if the message is for a group in the Room AND we have an open game with that group put the PSessionKey and the AddresseeKey on to the intent
                        var foundSession = false

                        for (pSession in App.sessions.values) {
                            val msg = pSession.message ?: continue

                            // Group messages will be inside of games. We need to get the private group this was sent to.
                            if (msg.addressee is Group) {
                                if ((message.addressee.id == msg.addressee.id)) {
                                    foundSession = true
                                    intent.putExtra("InAppAddresseeKey", addrKey)
                                    intent.putExtra("InAppPSessionKey", pSession.sessionId as Serializable)
                                    break
                                }
                            }
                        }

                        if (!foundSession) {
                            LogDispatcher.logWarning("Unable to find active game session for private game group in a room: $addrKey", "error")
                            // No session means no intent, and therefore no notification at all.
                            return null
                        }
                    } else {
                        intent.putExtra("InAppAddresseeKey", addrKey)
                    }

                    ("text$addrKey".hashCode())
                }

                Message.Type.PSESSION_INVITATION_RESPONSE -> {
                    val correspondingSession = (message as AcceptanceMessage).session
                    val addrKey = message.addressee.key

                    intent.putExtra("InAppAddresseeKey", addrKey)

                    // The session extra is added only when the acceptance is tied to a session;
                    // the request code depends only on the addressee.
                    correspondingSession?.let {
                        intent.putExtra("InAppPSessionKey", it.sessionId as Serializable)
                    }

                    ("response$addrKey".hashCode())
                }

                Message.Type.MOVE -> {
                    val moveMessage = message as MoveMessage
                    val addrKey = message.addressee.key

                    intent.putExtra("InAppAddresseeKey", addrKey)

                    val correspondingPSession = moveMessage.session
                    // With a session, the request code is keyed by session, so two games with the
                    // same addressee get separate intents.
                    if (correspondingPSession != null) {
                        intent.putExtra("InAppPSessionKey", correspondingPSession.sessionId as Serializable)
                        ("move_with_psession" + correspondingPSession.sessionId).hashCode()
                    } else {
                        ("move$addrKey".hashCode())
                    }
                }

                Message.Type.MATCH_MADE -> {
                    intent.putExtra("InAppAddresseeKey", message.addressee.key)
                    val correspondingPSession = (message as MatchMadeMessage).session
                    if (correspondingPSession != null) {
                        intent.putExtra("InAppPSessionKey", correspondingPSession.sessionId as Serializable)
                        ("match_made_with_psession" + correspondingPSession.sessionId).hashCode()
                    } else {
                        ("match_made" + message.addressee.key).hashCode()
                    }
                }

                else -> {
                    // let the developers know that this function is generating a notification
                    // for a message that shouldn't be generating a notification
                    LogDispatcher.logWarning("Message of this type should not be showing a " +
                            "message notification... ${message.type}", "error")
                    return null
                }
            }

            // Added after every branch that can return null, so only completed intents carry the
            // message type.
            intent.putExtra("InAppMessageKey", message.type)
            return PendingIntent.getActivity(
                context, notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * Covers the same three types that use the high-importance games channel.
     */
    private fun gameMessageFlag(message: Message) : Int {
        return when (message.type) {
            Message.Type.MOVE,
            Message.Type.MATCH_MADE,
            Message.Type.PSESSION_INVITATION_RESPONSE ->
                1
            else ->
                0
        }
    }

    private fun isGameScreenShowing(activity: MainActivity) : Boolean {
        // Compares tags ignoring case; a null current tag gives false.
        return GameFragment.getTag().equals(activity.currentFragmentTag, true)
    }

    private fun isGroupMessageVisible(activity: MainActivity, message: IANMessage) : Boolean {
        // message.uuid is used as the group id; the result is false when there is no uuid or no
        // current fragment tag.
        val groupId = message.uuid ?: return false
        val fragTag = activity.currentFragmentTag ?: return false

        return if (PrivateGroupFragment.tag.equals(fragTag, true)) {
            // The fragment found by tag must report the same group; a missing fragment counts as
            // not visible.
            val fragment = activity.supportFragmentManager.findFragmentByTag(PrivateGroupFragment.tag) as PrivateGroupFragment?
            return fragment?.matchesGroup(groupId) == true
        } else false
    }

    /**
     * With verifyAddressee true, only the addressee is compared. Passing false also requires the
     * same session for Group addressees, and in that case a non-GameMessage counts as not being
     * viewed.
     */
    private fun isGameViewingMessage(activity: MainActivity, msg: Message, verifyAddressee: Boolean = true): Boolean {
        // Only true if the game screen is visible and shows the addressee of this message.
        if (!isGameScreenShowing(activity)) return false

        // Even when the current tag says the game screen is showing, a missing fragment returns
        // false.
        val fragment = activity.supportFragmentManager.findFragmentByTag(GameFragment.getTag()) as GameFragment?
        if (fragment != null) {
            if (!fragment.isCurrentAddressee(msg.addressee))
                return false

            // For private table messages, also check that this message belongs to the
            // session shown in the game screen.
            if (!verifyAddressee && msg.addressee is Group) {
                return (msg as? GameMessage)?.let {
                    fragment.isCurrentSession(it.sessionId)
                } ?: false
            }

            return true
        }

        return false
    }

    /**
     * True only when the conversation screen is current and its fragment accepts this message in
     * isFromAddressee; a null tag or a missing fragment gives false.
     */
    private fun isConversationVisible(activity: MainActivity, message: Message) : Boolean {
        val fragTag = activity.currentFragmentTag ?: return false

        return ConversationFragment.TAG.equals(fragTag, true) &&
                (activity.supportFragmentManager.findFragmentByTag(ConversationFragment.TAG) as ConversationFragment?)?.isFromAddressee(message) == true
    }
}
