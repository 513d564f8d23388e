/*
 * Keeps an in-memory cache, per group id, of member profiles split into an active map and an
 * inactive map. Server updates enter through onPublicGroupActivesUpdate, which loads profiles for
 * entries that carry a version and then hands them to applyUpdate. applyUpdate moves members
 * between the two maps, and putGroup stores the result and dispatches PUBLIC_GROUP_ACTIVES_UPDATE.
 * refreshGroupProfiles and refreshAllGroups only swap in newer profiles for members already
 * cached. The removal methods edit the maps in place without dispatching an event.
 */
package com.belberix.rooms

import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.event.EventObservable
import plato.lib.common.UUID
import unnamed.Logger
import unnamed.ProfileKey
import unnamed.ProfileUpdate
import unnamed.PublicGroupActivesEvent
import unnamed.PublicGroupActivesUpdate
import unnamed.PublicProfile
import unnamed.UuidMessage

/**
 * Holds a reference to active and inactive accounts for a group, for easy access.
 */
object GroupActives {

    /**
     * Entries are added only through putGroup, so a group appears here only after an update has
     * been applied to it.
     */
    private val activeGroups =
        mutableMapOf<UUID, GroupActivesMap>()

    fun getActiveMembers(groupId: UUID): List<PublicProfile> {
        val group = activeGroups[groupId] ?: return emptyList()
        return group.groupActiveUsers.values.toList()
    }

    /**
     * Checks the active map first, then the inactive one. It logs only when the group itself is
     * unknown; a missing member just yields null.
     */
    fun findMember(groupId: UUID, publicUserId: UUID): PublicProfile? {
        val group = activeGroups[groupId]
        return if (group != null) {
            var member = group.groupActiveUsers[publicUserId]
            member = member ?: group.groupInactiveUsers[publicUserId]
            member
        } else {
            Logger.log("No publicGroup found by this id $groupId, in activeGroups map", "error")
            null
        }
    }

    /**
     * For a group not yet cached, both maps start empty, so no replacement can succeed and nothing
     * is stored or dispatched.
     */
    fun refreshGroupProfiles(groupId: UUID, updatedProfiles: List<PublicProfile>) {
        val group = getOrCreateGroup(groupId)

        var shouldUpdatePersistedGroup = false

        updatedProfiles.forEach { actives ->
            val didUpdate = updateProfileIfPresent(group, actives)

            if (didUpdate) {
                shouldUpdatePersistedGroup = true
            }
        }

        if (shouldUpdatePersistedGroup) {
            putGroup(groupId, group)
        }
    }

    /**
     * The fresh pair is not inserted into activeGroups, so callers must pass it to putGroup to
     * keep it.
     */
    private fun getOrCreateGroup(groupId: UUID): GroupActivesMap {
        return activeGroups[groupId]
            ?: GroupActivesMap(LinkedHashMap(), LinkedHashMap())
    }

    /**
     * Short-circuits, so the inactive map is consulted only when the user was not found among the
     * active users.
     */
    private fun updateProfileIfPresent(group: GroupActivesMap, actives: PublicProfile): Boolean {
        val performedActiveUpdate =
            replaceIfPresent(group.groupActiveUsers, actives.publicUserId, actives)

        return performedActiveUpdate ||
            replaceIfPresent(group.groupInactiveUsers, actives.publicUserId, actives)
    }

    /**
     * Each group that had a replacement dispatches its own event, and putGroup only overwrites
     * keys that already exist.
     */
    fun refreshAllGroups(updatedProfiles: List<PublicProfile>) {
        activeGroups.keys.forEach { groupId ->
            refreshGroupProfiles(groupId, updatedProfiles)
        }
    }

    fun removeGroup(groupId: UUID) {
        activeGroups.remove(groupId)
    }

    /**
     * A full update clears only the active map, so previously inactive members stay cached.
     * Profile entries are applied only when a fetched profile matches. For example, an entry for
     * user A with isActive true, found among the fetched profiles, puts A in the active map and
     * removes A from the inactive map.
     */
    private fun applyUpdate(update: PublicGroupActivesUpdate, actives: List<PublicProfile>) {
        val groupId = App.marshalUUID(update.publicGroupId)
        val activesMap = getOrCreateGroup(groupId)

        if (update.isFullUpdate) {
            activesMap.groupActiveUsers.clear()
        }

        // An id is moved to the inactive map only if it is currently active. Unknown ids are
        // ignored.
        update.inactiveUserIds.forEach { groupUser: UuidMessage ->
            val memberId = App.marshalUUID(groupUser.getUuid())
            activesMap.groupActiveUsers[memberId]?.let { thing ->
                activesMap.groupInactiveUsers[memberId] = thing
                activesMap.groupActiveUsers.remove(memberId)
            }
        }

        update.profiles.forEach { accountUpdate: ProfileUpdate ->
            val memberId = App.marshalUUID(accountUpdate.publicUserId)
            val activeMember = actives.find { it.publicUserId == memberId }
            if (activeMember != null) {
                if (accountUpdate.isActive) {
                    activesMap.groupActiveUsers[memberId] = activeMember
                    activesMap.groupInactiveUsers.remove(memberId)
                } else if (!accountUpdate.isActive) {
                    activesMap.groupInactiveUsers[memberId] = activeMember
                    activesMap.groupActiveUsers.remove(memberId)
                }
            }
        }

        putGroup(groupId, activesMap)
    }

    private fun putGroup(groupId: UUID, group: GroupActivesMap) {
        activeGroups[groupId] = group
        EventObservable.dispatchEvent(EventObservable.Event.PUBLIC_GROUP_ACTIVES_UPDATE, PublicGroupActivesEvent(groupId))
    }

    /**
     * Entries without a version produce no key, so no profile is fetched for them and applyUpdate
     * skips them.
     */
    fun onPublicGroupActivesUpdate(update: PublicGroupActivesUpdate) {
        val dmUpdates = update.profiles
        val accountsWithVersions = dmUpdates.filter { it.version != null }
        val asKeyPairs = accountsWithVersions.map { accountWithVersion ->
            val keyPair = ProfileKey()
            keyPair.setPublicUserId(accountWithVersion.publicUserId)
            // This value cannot be null here, because the filter above kept only entries with a
            // version.
            keyPair.setVersion(accountWithVersion.version!!)
            keyPair
        }

        // Fetch the full member info
        if (asKeyPairs.isNotEmpty()) {
            // applyUpdate runs inside the load callback, after the fetch completes.
            SQLiteThread.loadProfiles(asKeyPairs) { fetchedProfiles ->
                applyUpdate(update, fetchedProfiles)
            }
        } else {
            applyUpdate(update, emptyList())
        }
    }

    fun removeMembers(groupId: UUID, membersToRemove: List<UUID>) {
        val group = activeGroups[groupId] ?: return

        membersToRemove.forEach { removeUserFrom(group, it) }
    }

    fun removeMember(groupId: UUID, memberToRemove: UUID) {
        val group = activeGroups[groupId] ?: return
        removeUserFrom(group, memberToRemove)
    }

    private fun removeUserFrom(group: GroupActivesMap, memberToRemove: UUID) {
        group.groupActiveUsers.remove(memberToRemove)
        group.groupInactiveUsers.remove(memberToRemove)
    }

    /**
     * Never inserts: returns false and leaves the map unchanged when the key is absent.
     */
    private fun <K, V> replaceIfPresent(map: HashMap<K, V>, key: K, value: V): Boolean {
        if (map.containsKey(key)) {
            map[key] = value
            return true
        }
        return false
    }

    /**
     * applyUpdate removes a user from one map whenever it adds that user to the other, keeping
     * each user in at most one map.
     */
    data class GroupActivesMap(
        val groupActiveUsers: LinkedHashMap<UUID, PublicProfile>,
        val groupInactiveUsers: LinkedHashMap<UUID, PublicProfile>
    )

}
