/*
 * Keeps the local Realm copy of private groups, their members, notification settings and
 * membership policies in step with server data, and clears the matching SQLite conversation data
 * when a group goes away. Each write method wraps a Realm transaction in a RealmData.RealmTask and
 * posts it to the Realm thread, so the call returns before the write happens. Some tasks take a
 * second lambda that hands back a result or signals completion. Read helpers take a caller's Realm
 * and return live query results or single rows. After changing a group row, most writers refresh
 * the cached addressee from the changed row.
 */
package com.belberix.rooms

import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.event.EventObservable
import com.belberix.realm.RealmData
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.ClientSystemMessage
import unnamed.MembershipPolicySet
import unnamed.GroupListEntry
import unnamed.GroupMembershipKey
import unnamed.GroupSettings
import unnamed.JsonUtil
import unnamed.LogDispatcher
import unnamed.PrivateGroup2
import unnamed.PrivateGroupJoinMessage
import unnamed.PrivateGroupRoleChangeMessage
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import unnamed.UserStateChange

object PrivateGroupDAO {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: PrivateGroupDAO get() = this


    /**
     * Reconciles stored groups with the server's list: groups missing from the list are deleted
     * unless they are still invitations, listed groups are created or refreshed, and the callback
     * gets the first group that was new or had been an invitation, or null if there was none.
     */
    fun updateFromPublicGroupList(poopGroups: List<GroupListEntry>, onGroupsUpdated: (PrivateGroup?) -> Unit) {
        val realmRunnable = RealmData.RealmTask(
            { realm ->
                val groupIds = poopGroups.map { App.marshalUUID(it.publicGroupId).toString() }
                val updatedGroups = ArrayList<PrivateGroup>()
                val task2 = Realm.Transaction { innerRealm ->
                    val toRemove = if (groupIds.isNotEmpty()) {
                        realm.where(PrivateGroup2::class.java)
                                .not()
                                .`in`("groupId", groupIds.toTypedArray())
                                .and()
                                .notEqualTo("status", PrivateGroup.Status.INVITED.ordinal)
                                .findAll()
                    } else {
                        realm.where(PrivateGroup2::class.java)
                                .notEqualTo("status", PrivateGroup.Status.INVITED.ordinal)
                                .findAll()
                    }

                    // The ids are copied into a plain list first, so the deletions below don't
                    // change the collection being iterated.
                    for (privateGroup in toRemove.map { it.id }) {
                        deleteGroupData(innerRealm, privateGroup)
                        // The SQLite conversation and invitation cleanup is queued on the SQLite
                        // thread, separately from this Realm transaction.
                        removePrivateGroupSQLite(privateGroup)
                    }

                    for (group in poopGroups) {
                        val groupId = App.marshalUUID(group.publicGroupId)
                        val persistedPrivateGroup = getPrivateGroup(innerRealm, groupId.toString())
                        if (persistedPrivateGroup != null) {
                            persistedPrivateGroup.name = group.name
                            persistedPrivateGroup.description = group.description
                            persistedPrivateGroup.pictureToken = group.profilePictureToken

                            // A listed group that was only an invitation has now been joined. It
                            // is reported to the callback, its pending invitations are dropped and
                            // its interaction time is bumped.
                            if (persistedPrivateGroup.statusValue == PrivateGroup.Status.INVITED.ordinal) {
                                updatedGroups.add(PrivateGroup(persistedPrivateGroup))

                                val task4 = {
                                    LocalData.deletePrivateGroupInvitations(groupId)
                                }

                                SQLiteThread.instance.executeAction(task4)

                                persistedPrivateGroup.updateInteractionTime()
                            }

                            // Every listed group ends up with DEFAULT status, whatever status it
                            // had before.
                            persistedPrivateGroup.statusValue = PrivateGroup.Status.DEFAULT.ordinal

                            LocalData.updateCachedAddressee(PrivateGroup(persistedPrivateGroup))
                        } else {
                            // The group is unknown locally, so a new row and default notification
                            // settings are stored for it. The new group is also reported to the
                            // callback.
                            val privateGroup = PrivateGroup2().also {
                                it.groupId = groupId.toString()
                                it.withName(group.name)
                                it.withDescription(group.description)
                                it.withPictureToken(group.profilePictureToken)
                            }

                            val notificationSettings = GroupSettings().also {
                                it.withGroupId(groupId)
                            }

                            innerRealm.insertOrUpdate(privateGroup)
                            innerRealm.insertOrUpdate(notificationSettings)

                            updatedGroups.add(PrivateGroup(privateGroup))
                            LocalData.updateCachedAddressee(PrivateGroup(privateGroup))
                        }

                        // The server ACL, when present, is expanded into membership policy rows
                        // and upserted. This happens for new and existing groups alike.
                        val groupAcl = group.acl
                        if (groupAcl != null) {
                            val acl = MembershipPolicySet()
                            acl.applyAcl(group.publicGroupId, groupAcl)
                            for (membershipPolicy in acl.policyList) {
                                innerRealm.insertOrUpdate(membershipPolicy)
                            }
                        }
                    }
                }

                realm.executeTransaction(task2)

                // The result is handed back on the main thread once the transaction has returned.
                App.mainHandler.post {
                    onGroupsUpdated(if (updatedGroups.isNotEmpty()) { updatedGroups.first() } else { null })
                }
            }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Stores the server's last message id for a group. An id that does not move past the stored
     * one is logged as an error but is still written. For example, with 50 stored and 48 received,
     * an error is logged and the value becomes 48.
     */
    fun updatePrivateGroupLastMessageId(groupId: UUID, messageId: Long) {
        val realmRunnable = RealmData.RealmTask(
            { realm ->
                realm.executeTransaction(
                    Realm.Transaction { innerRealm ->
                        val privateGroup = PrivateGroupDAO.getPrivateGroup(innerRealm, groupId.toString())
                        // Nothing happens if the group is not stored locally.
                        if (privateGroup != null) {
                            val currentLastMessageId = privateGroup.lastMessageId
                            if (messageId <= currentLastMessageId) {
                                val errorDescription = "Got lastMessageId less than or equal to locally saved lastMessageId. RoomId: ${groupId}."
                                val payload = JSONObject().also {
                                    JsonUtil.put(it, "serverMsgId", messageId)
                                    JsonUtil.put(it, "localMsgId", currentLastMessageId)
                                }
                                LogDispatcher.logEvent("app", payload, "error", errorDescription)
                            }

                            privateGroup.lastMessageId = messageId
                            LocalData.updateCachedAddressee(PrivateGroup(privateGroup))
                        }
                    }
                )
            }
        )
        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Returns the live results for every membership row of the group.
     */
    fun findMembersByGroup(realm: Realm, groupId: UUID): RealmResults<GroupMembershipKey> {
        return realm.where(GroupMembershipKey::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
    }

    /**
     * Runs the same query as findMembersByGroup.
     */
    fun findMembersByGroupAll(realm: Realm, groupId: UUID): RealmResults<GroupMembershipKey> {
        return realm.where(GroupMembershipKey::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
    }

    /**
     * Deletes the group row and every row keyed by its groupId in the member, settings and policy
     * tables. It writes directly, so it must run inside an open transaction, as it does in
     * updateFromPublicGroupList.
     */
    fun deleteGroupData(realm: Realm, groupId: UUID) {
        realm.where(PrivateGroup2::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
                ?.deleteAllFromRealm()

        realm.where(GroupMembershipKey::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
                ?.deleteAllFromRealm()

        realm.where(GroupSettings::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
                ?.deleteAllFromRealm()

        realm.where(GroupMembershipPolicy::class.java)
                .equalTo("groupId", groupId.toString())
                .findAll()
                ?.deleteAllFromRealm()
    }

    /**
     * Marks a stored group as just interacted with. Nothing happens if the group is absent.
     */
    fun updatePrivateGroupInteractionTime(groupId: UUID) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val task2 = Realm.Transaction { innerRealm ->
                        val privateGroup = PrivateGroupDAO.getPrivateGroup(innerRealm, groupId.toString())
                        privateGroup?.updateInteractionTime()
                    }

                    realm.executeTransaction(task2)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Stores a group with the status it carries, usually as an invitation, together with default
     * notification settings. onInserted is passed to the task as its second action.
     */
    fun insertPrivateGroupInvitation(privateGroup: PrivateGroup, onInserted: (() -> Unit)? = null) {
        val realmAsyncRunnable = RealmData.RealmTask(
                { realm ->
                    val invitedGroup = PrivateGroup2().also { group ->
                        group.withGroupId(privateGroup.id)
                        // A missing name is stored as an empty string. A missing picture token
                        // leaves the field unset.
                        group.name = privateGroup.name ?: ""
                        group.description = privateGroup.description
                        privateGroup.pictureToken?.also { pictureToken ->
                            group.pictureToken = pictureToken
                        }
                        group.statusValue = privateGroup.status.ordinal
                    }

                    val notificationSettings = GroupSettings().also { updated ->
                        updated.withGroupId(privateGroup.id)
                    }

                    // Both rows are written in one transaction, so the group and its settings are
                    // stored together.
                    val task2 = Realm.Transaction { innerRealm ->
                        innerRealm.insertOrUpdate(invitedGroup)
                        innerRealm.insertOrUpdate(notificationSettings)
                    }
                    realm.executeTransaction(task2)
                },
                {
                    onInserted?.invoke()
                }
        )

        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    /**
     * Exposes the live results as a List.
     */
    fun getMembersByGroup(realm: Realm, groupId: UUID): List<GroupMembershipKey> {
        return findMembersByGroup(realm, groupId)
    }

    /**
     * Deletes membership rows by their composite key, built from the group and member ids. Members
     * without a row are skipped.
     */
    fun removeGroupMembers(groupId: UUID, memberIds: List<UUID>) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val task2 = Realm.Transaction {
                        for (memberId in memberIds) {
                            realm.where(GroupMembershipKey::class.java)
                                    .equalTo("key", GroupMembershipKey.makeKey(groupId, memberId))
                                    .findFirst()
                                    ?.let { RealmObject.deleteFromRealm(it) }
                        }
                    }
                    realm.executeTransaction(task2)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Returns every stored group as live results.
     */
    fun getAllPrivateGroups(realm: Realm): List<PrivateGroup2> {
        return realm.where(PrivateGroup2::class.java)
                .findAll()
    }

    /**
     * Looks up the first group row whose groupId string matches, or null.
     */
    fun getPrivateGroup(realm: Realm, groupId: String): PrivateGroup2? {
        return realm.where(PrivateGroup2::class.java)
                .equalTo("groupId", groupId)
                .findFirst()
    }

    /**
     * Drops the group's conversation and invitations from SQLite on the SQLite thread. The second
     * action removes it from the active conversations and fires CONVERSATION_DELETED.
     */
    fun removePrivateGroupSQLite(groupId: UUID) {
        // A PrivateGroup built from only the id is used as the key for the conversation lookups.
        val privateGroup = PrivateGroup(groupId)

        val sQLiteCleanupRunnable = {
            LocalData.deleteConversation(privateGroup, true)
            LocalData.deletePrivateGroupInvitations(privateGroup.id)
        }

        val sQLiteJobFinishedListener = {
            App.activeConversations.remove(privateGroup)
            EventObservable.fireEvent(EventObservable.Event.CONVERSATION_DELETED)
        }

        SQLiteThread.instance.executeAction(sQLiteCleanupRunnable, sQLiteJobFinishedListener)
    }

    /**
     * Overwrites the stored control id and refreshes the cached addressee. Unlike the last message
     * id, the new value is not compared with the old one.
     */
    fun updatePrivateGroupLastControlId(groupId: UUID, tablesId: Long) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val task2 = Realm.Transaction { innerRealm ->
                        val privateGroup = PrivateGroupDAO.getPrivateGroup(innerRealm, groupId.toString())
                        if (privateGroup != null) {
                            privateGroup.lastControlId = tablesId
                            LocalData.updateCachedAddressee(PrivateGroup(privateGroup))
                        }
                    }

                    realm.executeTransaction(task2)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Policies are keyed by the group id string together with the membership ordinal, so each
     * group has at most one row per membership level.
     */
    fun getMembershipPolicy(realm: Realm, groupId: UUID, privateMembership: PrivateMembership): GroupMembershipPolicy? {
        val key = GroupMembershipPolicy.buildKey(groupId.toString(), privateMembership.ordinal)
        return realm.where(GroupMembershipPolicy::class.java)
                .equalTo("key", key)
                .findFirst()
    }

    /**
     * Returns the group's notification settings row, or null if it has none.
     */
    fun getNotificationSettings(realm: Realm, groupId: UUID): GroupSettings? {
        return realm.where(GroupSettings::class.java)
                .equalTo("groupId", groupId.toString())
                .findFirst()
    }

    /**
     * Upserts the settings row. onDone, which may be null, is passed as the task's second action.
     */
    fun upsertNotificationSettings(notificationSettings: GroupSettings, onDone: (() -> Unit)?) {
        val realmAsyncRunnable = RealmData.RealmTask(
                { realm ->
                    val task2 = Realm.Transaction { innerRealm ->
                        innerRealm.insertOrUpdate(notificationSettings)
                    }

                    realm.executeTransaction(task2)
                },
                onDone
        )

        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    /**
     * Finds one membership row by the same composite key used for deletes and updates.
     */
    fun getGroupMember(realm: Realm, groupId: UUID, memberId: UUID): GroupMembershipKey? {
        return realm.where(GroupMembershipKey::class.java)
                .equalTo("key", GroupMembershipKey.makeKey(groupId, memberId))
                .findFirst()
    }

    /**
     * Upserts all members in a single transaction, so they are written together. An empty list
     * commits an empty transaction.
     */
    fun upsertPrivateGroupMembers(members: List<GroupMembershipKey>) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val transaction = Realm.Transaction { innerRealm ->
                        for (member in members) {
                            innerRealm.insertOrUpdate(member)
                        }
                    }
                    realm.executeTransaction(transaction)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Deletes every membership row of the group whose key is not built from one of the given
     * member ids. For example, with rows for m1, m2 and m3 and only m1 given, the rows for m2 and
     * m3 go. An empty list removes every member of the group.
     */
    fun removeExcludedGroupMembers(groupId: UUID, includedGroupMembers: List<UUID>) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val ids = includedGroupMembers.map { GroupMembershipKey.makeKey(groupId, it) }
                    val transaction = Realm.Transaction { innerRealm ->
                        innerRealm.where(GroupMembershipKey::class.java)
                                .equalTo("groupId", groupId.toString())
                                .also { if (ids.isNotEmpty()) it.and().not().`in`("key", ids.toTypedArray()) }
                                .findAll()
                                .deleteAllFromRealm()
                    }
                    realm.executeTransaction(transaction)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Changes a member's membership level in place. Nothing happens if the member has no row.
     */
    fun setPrivateMembership(groupId: UUID, memberToUpdate: UUID, privateMembership: PrivateMembership) {
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val transaction = Realm.Transaction { innerRealm ->
                        val member = innerRealm.where(GroupMembershipKey::class.java)
                                .equalTo("key", GroupMembershipKey.makeKey(groupId, memberToUpdate))
                                .findFirst()
                        member?.setMembership(privateMembership)
                    }
                    realm.executeTransaction(transaction)
                }
        )

        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Turns state changes into system messages by comparing each one with the stored membership.
     * The list is filled on the Realm thread and passed to onPrepared by the task's second action.
     */
    fun preparePrivateGroupClientMessages(memberStateChanges: List<UserStateChange>, groupId: UUID, onPrepared: (List<ClientSystemMessage>) -> Unit) {
        val groupSystemMessages = ArrayList<ClientSystemMessage>()
        val realmRunnable = RealmData.RealmTask(
                { realm ->
                    val joins = memberStateChanges
                            .filter { PrivateMembership.fromMembershipId(it.newState.value) != PrivateMembership.REMOVED }

                    for (memberState in joins) {
                        val agentId = App.marshalUUID(memberState.agentPublicUserId)
                        val affectedId = App.marshalUUID(memberState.affectedPublicUserId)

                        val privateMember = realm.where(GroupMembershipKey::class.java)
                                .equalTo("groupId", groupId.toString())
                                .and()
                                .equalTo("publicUserId", affectedId.toString())
                                ?.findFirst()

                        // A member not yet stored yields a join message. A stored member yields a
                        // role change message only if the new level differs from the stored one.
                        if (privateMember == null) {
                            groupSystemMessages.add(PrivateGroupJoinMessage(PrivateGroup(groupId), agentId, affectedId))
                        } else {
                            val oldMembership = privateMember.membership!!
                            val newMembership = PrivateMembership.fromMembershipId(memberState.newState.value)
                            if (newMembership != oldMembership) {
                                groupSystemMessages.add(PrivateGroupRoleChangeMessage(PrivateGroup(groupId), agentId, affectedId, oldMembership, newMembership))
                            }
                        }
                    }
                },

                {
                    onPrepared(groupSystemMessages)
                }


        )
        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * Matches memberships by ordinal, because the privateMembership field is stored as an integer.
     */
    fun findMembersByMemberships(realm: Realm, groupId: UUID, allowedMemberships: List<PrivateMembership>): RealmResults<GroupMembershipKey> {
        val memberships = allowedMemberships.map { it.ordinal }.toTypedArray()
        return realm.where(GroupMembershipKey::class.java)
                .equalTo("groupId", groupId.toString())
                .and()
                .`in`("privateMembership", memberships)
                .findAll()

    }
}
