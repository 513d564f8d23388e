/*
 * Keeps an in-memory roster for each public group, split into active and inactive members keyed by
 * public user id. updateGroup rebuilds a roster from a server packet, while addMembers and
 * updateProfiles only refresh members already listed. Every roster written back through putGroup
 * also dispatches a PUBLIC_GROUP_ACTIVES_UPDATE event; removals change only the map and send no
 * event. getMember searches both sets, and getMembers returns only active members.
 */
package unnamed

import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import plato.lib.common.UUID

object PublicGroupRegistry {
    val instance: PublicGroupRegistry get() = this


    /**
     * Maps a group id to its roster; entries are added only through putGroup and dropped by
     * removeGroup.
     */
    private val activeGroups = mutableMapOf<UUID, GroupActivesMap>()

    fun updateGroup(update: GroupMembersPacket) {
        val groupId = App.marshalUUID(update.publicGroupId)
        val activesMap = activeGroups.getOrCreateGroup(groupId)
        val (activeUsers, inactiveUsers) = activesMap

        // An enabled packet rebuilds the active set from scratch; otherwise existing active
        // members are kept and amended.
        if (update.enabled) {
            activeUsers.clear()
        }

        // include me
        App.me.publicId?.let {
            // Whenever the current user has a public id, a clone of it is put back among the
            // active members.
            activeUsers[it] = App.me.clone()
        }

        // Each targeted user who is currently active moves to the inactive set; targets that are
        // not active are ignored.
        update.targets.forEach { userIdPOOP ->
            val userPubId = App.marshalUUID(userIdPOOP)
            val targetedUser = activeUsers[userPubId]

            if (targetedUser != null) {
                inactiveUsers[userPubId] = targetedUser
                activeUsers.remove(userPubId)
            }
        }

        val newMembers = mutableListOf<Individual>()

        update.members.forEach { profile ->
            if (profile.blocked) {
                if (profile.userProfile != null) {
                    newMembers.add(Individual(profile.publicUserId, profile.userProfile!!))
                }
            } else {
                val userPubId = App.marshalUUID(profile.publicUserId)

                val user = profile.userProfile?.let {
                    Individual(profile.publicUserId, it)
                } ?: Individual(userPubId)

                // Friends are placed among the active members and every other unblocked member
                // among the inactive ones.
                if (profile.friend) {
                    activeUsers[userPubId] = user
                } else if (!profile.friend) {
                    inactiveUsers[userPubId] = user
                }

                newMembers.add(user)
            }
        }

        // Each new member is written to the database and then replaces its entry in whichever set
        // already holds it, checking the active set first.
        newMembers.forEach {
            SQLiteThread.upsertPublicIndividual(it)
            updateMember(activesMap, it)
        }

        activeGroups.putGroup(groupId, activesMap)
    }

    fun addMembers(groupId: UUID, individuals: List<Individual>) {
        val activesMap = activeGroups.getOrCreateGroup(groupId)
        var hasChanged = false

        // Only members already listed are replaced and unknown ones are not added, so a group
        // absent from the map is never stored here: its fresh roster has nothing to replace.
        individuals.forEach {
            val isUpdated = updateMember(activesMap, it)

            if (isUpdated) {
                hasChanged = true
            }
        }

        if (hasChanged) {
            activeGroups.putGroup(groupId, activesMap)
        }
    }

    fun removeGroup(groupId: UUID) {
        activeGroups.remove(groupId)
    }

    fun removeMember(groupId: UUID, memberToRemove: UUID) {
        activeGroups[groupId]?.let {
            it.removeMemberFrom(memberToRemove)
        }
    }

    fun getMember(groupId: UUID, publicUserId: UUID): Individual? {
        val activesMap = activeGroups[groupId]

        return if (activesMap != null) {
            activesMap.groupActiveUsers[publicUserId] ?: activesMap.groupInactiveUsers[publicUserId]
        } else {
            LogDispatcher.logWarning("No publicGroup found by this id $groupId, in activeGroups map", "error")
            null
        }
    }

    fun getMembers(groupId: UUID): List<Individual> {
        val activesMap = activeGroups[groupId]
        return activesMap?.groupActiveUsers?.values?.toList() ?: listOf()
    }

    fun removeMembers(groupId: UUID, membersToRemove: List<UUID>) {
        activeGroups[groupId]?.let {
            membersToRemove.forEach { memberId -> it.removeMemberFrom(memberId) }
        }
    }

    fun updateProfiles(updatedProfiles: List<Individual>) {
        // Each changed profile refreshes its entry in every group that already lists it.
        activeGroups.keys.forEach { addMembers(it, updatedProfiles) }
    }

    data class GroupActivesMap(val groupActiveUsers: LinkedHashMap<UUID, Individual>,
                               val groupInactiveUsers: LinkedHashMap<UUID, Individual>)

    private fun updateMember(activesMap: GroupActivesMap, member: Individual): Boolean {
        /**
         * The inactive set is checked only when the member is not found among the active ones.
         */
        val updatedActive = activesMap.groupActiveUsers.replaceIfPresent(member.id, member)
        val updatedInactive = !updatedActive && activesMap.groupInactiveUsers.replaceIfPresent(member.id, member)

        return updatedActive || updatedInactive
    }

    private fun <K, V> HashMap<K, V>.replaceIfPresent(key: K, value: V): Boolean {
        return if (containsKey(key)) {
            put(key, value)
            true
        } else {
            false
        }
    }

    private fun MutableMap<UUID, GroupActivesMap>.getOrCreateGroup(groupId: UUID): GroupActivesMap {
        // The new empty roster is not inserted into the map; callers store it through putGroup.
        return this[groupId] ?: GroupActivesMap(LinkedHashMap(), LinkedHashMap())
    }

    private fun GroupActivesMap.removeMemberFrom(memberId: UUID) {
        groupActiveUsers.remove(memberId)
        groupInactiveUsers.remove(memberId)
    }

    private fun MutableMap<UUID, GroupActivesMap>.putGroup(groupId: UUID, group: GroupActivesMap) {
        this[groupId] = group

        EventObservable.dispatchEvent(EventObservable.Event.PUBLIC_GROUP_ACTIVES_UPDATE, ActivesUpdateDeliverable(groupId))
    }
}
