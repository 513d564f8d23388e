/*
 * Tracks whether the app follows one private group. Asking to follow loads the group from realm
 * and hands it to GroupManager, which reports the result through a callback that sets following.
 * updateFollowing(false) only clears the flag, while unfollow() also unsubscribes unless
 * followEnabled is false.
 */
package com.belberix.rooms

import com.belberix.realm.RealmData
import plato.lib.common.UUID

class PrivateGroupFollowManager(private val groupId: UUID) {
    var following: Boolean = false
    var followEnabled: Boolean = true

    private fun loadGroupAndFollow() {
        if (following) {
            return
        }
        // Returns quietly when no stored group matches the id.
        val group = RealmData.openRealm().use { realm ->
            GroupManager.instance.findPrivateGroup(realm, groupId.toString())
        } ?: return

        followGroup(group)
    }

    fun unfollow() {
        if(!followEnabled){
            return
        }
        GroupManager.instance.unsubscribeGroup(groupId)
        following = false
    }

    private fun followGroup(upToDatePrivateGroup: PrivateGroup) {
        if (following) {
            return
        }
        GroupManager.instance.followPrivateGroup(upToDatePrivateGroup) { following = it }
    }

    fun updateFollowing(following: Boolean) {
        if (following) {
            loadGroupAndFollow()
        } else {
            this.following = false
        }
    }
}
