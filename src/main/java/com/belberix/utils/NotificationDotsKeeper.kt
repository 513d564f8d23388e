/*
 * Stores notification-dot flags as booleans in the shared preferences from PrefsHelper, keyed by
 * each DOT's preferencesKey. Reads and batch writes do nothing when the context is null, and a
 * read then reports false. migrateFriendsDot runs once: it derives the friends-list flag from
 * pending invites and sets a marker key so that later calls skip the work.
 */
package com.belberix.utils

import android.content.Context
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import unnamed.LogDispatcher
import unnamed.PrefsHelper

object NotificationDotsKeeper {
    val instance: NotificationDotsKeeper get() = this


    class DotState(val dot: DOT, val enabled: Boolean)

    fun isDotEnabled(context: Context?, dot: DOT): Boolean {
        return if (context != null) {
            val prefs = PrefsHelper.getPrefs(context)
            prefs.getBoolean(dot.preferencesKey, false)
        } else {
            false
        }
    }

    /**
     * All states go through one editor and are committed asynchronously with apply; a later entry
     * for the same dot overwrites an earlier one.
     */
    fun saveDotStates(context: Context?, states: List<DotState>) {
        if (context != null) {
            val prefs = PrefsHelper.getPrefs(context)
            prefs.edit().apply {
                states.forEach {
                    putBoolean(it.dot.preferencesKey, it.enabled)
                }
            }.apply()
        }
    }

    fun migrateFriendsDot(context: Context, onMigrated: (Boolean) -> Unit) {
        // Once the marker is set, this block is skipped and onMigrated is not called.
        if (!PrefsHelper.getPrefs(context).getBoolean("fndm", false)) {
            FriendUtils.loadPendingInvites() { friendsList ->
                val dotStatus = friendsList.any {
                    Friend.InviteStatus.fromOrdinal(it.friendStatus) == Friend.InviteStatus.INVITED_TO_ME
                }

                PrefsHelper.getPrefs(context).edit().apply {
                    putBoolean(DOT.FRIENDS_LIST.preferencesKey, dotStatus)
                    putBoolean("fndm", true)
                }.apply()
                onMigrated(dotStatus)
                LogDispatcher.logWarning("Friend Notification Dot setting has been migrated", "info")
            }
        }
    }

    enum class DOT(val preferencesKey: String) {
        FRIENDS_LIST("friendsList"),
        GROUPS_LIST("groupsList"),
        CONVERSATIONS_LIST("conversationsList")
    }
}
