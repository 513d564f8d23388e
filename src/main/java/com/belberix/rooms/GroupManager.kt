/*
 * Tracks the client's rooms and groups: an in-memory list of public groups mirrored in a local
 * store, Realm-backed private group data, and the network requests that leave, follow, invite,
 * join and send text. A server group list arrives as VersionedEntries through
 * updatePublicGroupList. Its hidden entries are merged into the in-memory list by
 * updatePublicGroups, and the other entries go to PrivateGroupDAO. The list's version is then
 * persisted so the next followGroups request sends it. Send methods store a message through
 * SQLiteThread, and relay methods push a group text message to the server and record its status
 * from the reply. Results reach the UI as EventObservable events and through a MainActivity held
 * only by weak reference.
 */
package com.belberix.rooms

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.conversations.ActiveConversations
import com.belberix.event.EventObservable
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import io.realm.Realm
import io.realm.Sort
import java.lang.ref.WeakReference
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.AppLogger
import unnamed.BaseMessage
import unnamed.ConversationUpdate
import unnamed.FavoritesManager
import unnamed.GameType
import unnamed.GroupMembersPacket
import unnamed.GroupListEntry
import unnamed.VersionedEntries
import unnamed.GroupMembershipKey
import unnamed.MembershipPolicySet
import unnamed.GameListResponse
import unnamed.StringValueMessage
import unnamed.GroupsAsyncDB
import unnamed.GroupInvitationResponseMessage
import unnamed.PublicGroupTablesMessage
import unnamed.LogDispatcher
import unnamed.OpenGroupEvent
import unnamed.PrivateGroup2
import unnamed.PrivateGroupTextMessage
import unnamed.PublicGroupRegistry
import unnamed.PublicGroupTable
import unnamed.PublicGroupDao
import unnamed.PublicGroupTextMessage
import unnamed.RevisionedMessage
import unnamed.SpamScreener
import unnamed.TerminatedMessage
import unnamed.GroupTextPacket
import unnamed.TimestampPacket

object GroupManager {
    /**
     * Returns the object itself, for callers that use an instance accessor.
     */
    val instance: GroupManager get() = this


    /**
     * Read from shared preferences when the object is first used. followGroups sends it, and
     * setGroupsVersion replaces it with each received list's version.
     */
    private var groupsVersion: UUID = loadGroupsVersion()
    /**
     * Filled from the local store by loadPublicGroups and rebuilt by updatePublicGroups. Both swap
     * the whole content inside a store callback rather than editing entries one by one.
     */
    private val publicGroups: ArrayList<PublicGroup> = ArrayList()

    /*
     * Not-editable interface to the in-memory group list
     */
    val publicGroupList: List<PublicGroup>
        get() = publicGroups

    /**
     * Asks the server to set the current user's membership to REMOVED. On success the client
     * unsubscribes, drops the group from the registry and applies any group list carried by the
     * reply. The list callback ignores its group argument and only fires PRIVATE_GROUP_LIST. A
     * failure is only logged.
     */
    fun leavePrivateGroup(groupId: UUID) {
        val fireGroupListReceivedEvent = { _: PrivateGroup? -> EventObservable.fireEvent(EventObservable.Event.PRIVATE_GROUP_LIST) }
        NetworkUtils.instance.updateGroupMembers(groupId,
                null,
                PrivateMembership.REMOVED.membershipId,
                null,
                { sl -> run {
                    unsubscribeGroup(groupId)
                    PublicGroupRegistry.instance.removeGroup(groupId)
                    sl?.let { updatePublicGroupList(it, fireGroupListReceivedEvent) }
                } },
                {error -> LogDispatcher.logWarning("Failed to leave group: $error", "error")})
    }

    fun getAddressee(groupId: UUID): Addressee {
        // Lookup order is: cached addressee, in-memory public groups, Realm, then
        // PublicGroupDao. The `return` statements inside the lambdas exit getAddressee
        // directly. The result is never null, because a blank template falls back to a bare
        // PrivateGroup.
        return LocalData.getCachedAddressee(PrivateGroup(groupId).toJsonString()) ?:
                synchronized(publicGroups) {
                // The lock on publicGroups is held only while searching, and a hit returns from
                // getAddressee at once.
                publicGroups.firstOrNull{ it.id == groupId }?.let { return it }
            } ?:
                RealmData.openRealm().use { realm ->
                PrivateGroupDAO.getPrivateGroup(realm, groupId.toString())?.let {
                    // A Realm hit is cached, so a later call for the same group can be answered
                    // from LocalData.
                    return PrivateGroup(it).also { group ->
                        LocalData.cacheAddressee(group)
                    }
                }
            } ?: PublicGroupDao.getGroupById(groupId).let {
                if(PublicGroupDao.isBlankTemplate(it))
                    PrivateGroup(groupId)
                else
                    it
            }
    }

    /**
     * Reduces the three listener outcomes to a boolean. Only a GroupMembersPacket gives true,
     * while "no change" and an error both give false, and only the error is logged.
     */
    fun followPrivateGroup(privateGroup: PrivateGroup, onFollowResponse: (Boolean) -> Unit) {
        NetworkUtils.instance.followPrivateGroup(privateGroup, object: NetworkUtils.GroupFollowListener {
            override fun onGroup(event: GroupMembersPacket) {
                onFollowResponse(true)
            }
            override fun onNoChange() {
                onFollowResponse(false)
            }
            override fun onError(msg: String?) {
                LogDispatcher.logWarning("Server Exception followPublicGroup: $msg", "error")
                onFollowResponse(false)
            }
        })
    }

    /**
     * Send invites to the room for each specified User. */
    fun sendGroupInvitations(groupUUID: UUID, invitedFriends: Collection<Individual>) {
        // Sends one request per friend. A failure for one friend is only logged and does not stop
        // the others, and the caller gets no combined result.
        for(memberToAdd in invitedFriends) {
            NetworkUtils.instance.inviteToRoom(groupUUID, memberToAdd.id, {
                AppLogger.logDebug("Successfully sent invite for userId: ${memberToAdd.id}")
            }, { error ->
                LogDispatcher.logWarning("Failed to send members update: $error", "error")
            })
        }
    }

    /**
     * On acceptance, the response is taken as a group list update.
     */
    fun acceptGroupInvitation(privateGroup: PrivateGroup, errorCallback: (error:String) -> Unit) {
        // The group that PrivateGroupDAO passes back is wrapped in an OpenGroupEvent for
        // listeners. A null group dispatches the event with a null payload.
        val fireGroupListReceivedEvent = { privateGroup: PrivateGroup? -> run {
            val e = privateGroup?.let { OpenGroupEvent(it) }
            EventObservable.dispatchEvent(EventObservable.Event.PRIVATE_GROUP_LIST, e)
        } }
        // On success the group is added to favorites before the returned list is applied. A null
        // error reaches errorCallback as an empty string.
        NetworkUtils.instance.fetchGroup(privateGroup.id,
                { groupList ->
                    FavoritesManager.addFavorite(privateGroup) { }
                    updatePublicGroupList(groupList, fireGroupListReceivedEvent)
                },
                { error -> errorCallback(error ?: "") }
        )
    }

    fun declineGroupInvitation(groupId: UUID) {
        // The Realm deletion runs on the Realm thread, and PRIVATE_GROUP_LIST fires only after
        // that task's completion callback.
        val realmAsyncRunnable = RealmData.RealmTask({realm ->
            realm.executeTransaction { innerRealm ->
                PrivateGroupDAO.deleteGroupData(innerRealm, groupId)
            }
        }, {
            EventObservable.fireEvent(EventObservable.Event.PRIVATE_GROUP_LIST)
        })
        RealmData.postToRealmThread(realmAsyncRunnable)

        // The SQLite removal and the response message do not wait for the Realm task posted above.
        PrivateGroupDAO.removePrivateGroupSQLite(groupId)
        // The server is told too (GroupInviteReply, response false), as an accept is.
        SQLiteThread.instance.insertMessage(GroupInvitationResponseMessage(PrivateGroup(groupId)))
    }

    /**
     * Persists a fixed version parsed from a literal instead of the stored one, so the next
     * followGroups request sends that value. clearGroups calls this.
     */
    fun resetGroupsVersion() {
        setGroupsVersion(UUID.fromString("0-0"))
    }

    /**
     * Returns true whenever the group is in memory, even if the new id is not larger. The warning
     * is logged but the id is still overwritten. For example, a local 120 and a server 100 log a
     * warning, store 100 and return true. It returns false when the group is not in the in-memory
     * list.
     */
    fun updatePublicGroupLastMessageId(publicGroupId: UUID, lastMessageId: Long): Boolean {
        publicGroups.firstOrNull { it.id == publicGroupId }?.let {
            // The comparison is <=, so an equal id also logs a warning.
            if(lastMessageId <= it.lastMessageId) {
                LogDispatcher.logWarning("Got lastMessageId from server: $lastMessageId for room: $publicGroupId smaller than local lastMessageId ${it.lastMessageId}", "error")
            }
            it.lastMessageId = lastMessageId
            return true
        }
        return false
    }

    /**
     * Without the user's own public id the answer is false. Otherwise the user counts as a member
     * exactly when Realm holds a member record for this group. use closes the Realm after the
     * return.
     */
    fun isMemberOfGroup(groupId: UUID): Boolean {
        val meId = App.me.publicId
            ?: return false

        RealmData.openRealm().use {
            return PrivateGroupDAO.getGroupMember(it, groupId, meId) != null
        }
    }

    /**
     * The message is always stored, even when it is offline or flagged as spam. In those cases it
     * is marked ERROR, which makes relayPublicGroupMessage skip it. The spam check and its dialog
     * happen only while connected.
     */
    fun sendPublicGroupMessage(activity: Activity, text: String, groupId: UUID) {
        val publicGroup = PublicGroup(groupId)
        val message: Message = PublicGroupTextMessage(publicGroup, text)
        if(!NetworkUtils.instance.isConnected()) {
            message.status = Message.Status.ERROR
        } else {
            if(SpamScreener.isSpam(text)) {
                message.status = Message.Status.ERROR
                val msg = activity.getString(R.string.plato_error_send_message_spam)
                PopupUtils.instance.showTitledDialog(activity, R.string.plato_error, msg, R.string.plato_ok)
            }
        }
        message.individual = App.me
        message.createdTime = App.serverNow()
        // The group id goes into uuid, and the relay methods read that field back as the room id.
        message.uuid = publicGroup.id

        SQLiteThread.instance.insertMessage(message)

        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.chatInRoom)
    }

    /**
     * Same flow as the public variant but without a spam check. Only a lost connection marks the
     * message ERROR.
     */
    fun sendPrivateGroupMessage(text: String, privateGroup: PrivateGroup) {
        val message: Message = PrivateGroupTextMessage(privateGroup, text)
        if(!NetworkUtils.instance.isConnected()) {
            message.status = Message.Status.ERROR
        }
        message.individual = App.me
        message.createdTime = App.serverNow()
        message.uuid = privateGroup.id

        SQLiteThread.instance.insertMessage(message)

        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.chatInGroup)
    }

    fun updatePrivateGroupControlId(groupId: UUID, lastControlId: Long) {
        // The stored control id is written even when the group is not in the in-memory list.
        PrivateGroupDAO.updatePrivateGroupLastControlId(groupId, lastControlId)
        publicGroups.firstOrNull { it.id == groupId }?.let {
            // Unlike the message id check, an equal control id does not log a warning. A smaller
            // one still overwrites the value.
            if(lastControlId < it.lastControlId) {
                LogDispatcher.logWarning("Got lastControlId from server: $lastControlId for room: $groupId smaller than local lastControlId ${it.lastControlId}", "error")
            }
            it.lastControlId = lastControlId
        }
    }

    /**
     * Only messages that are neither ERROR nor already RECEIVED_BY_DEVICE are sent. A message with
     * a null uuid is dropped without a log.
     */
    fun relayPublicGroupMessage(wrActivity: WeakReference<MainActivity>, publicGroupMessage: PublicGroupTextMessage) {
        if(publicGroupMessage.status == Message.Status.ERROR) return
        if(publicGroupMessage.status == Message.Status.RECEIVED_BY_DEVICE) return
        publicGroupMessage.uuid?.let { roomId ->
            sendMessageAndSetUpStatusListener(wrActivity, publicGroupMessage, roomId, publicGroupMessage.text)
        }
    }

    fun relayPrivateGroupMessage(wrActivity: WeakReference<MainActivity>, privateGroupMessage: PrivateGroupTextMessage) {
        if(privateGroupMessage.status == Message.Status.ERROR) return
        val roomId = privateGroupMessage.uuid ?: return
        // The interaction time is updated before the delivered check, so already-delivered
        // messages still touch it. Messages marked ERROR or with a null uuid do not.
        PrivateGroupDAO.updatePrivateGroupInteractionTime(roomId)
        if(privateGroupMessage.status == Message.Status.RECEIVED_BY_DEVICE) return
        sendMessageAndSetUpStatusListener(wrActivity, privateGroupMessage, roomId, privateGroupMessage.text)
    }

    /**
     * Matches two exact server strings. Any other text is treated as an error to show the user.
     */
    private fun isNotInRoomOrFollowError(zg: StringValueMessage) =
        zg.stringValue == "You must be in a room to do that" ||
            zg.stringValue == "You must be following this room to do that"

    // If the message fails to send because the client is not in the room, re-send it,
    // but no more than 5 times
    private fun sendMessageAndSetUpStatusListener(wrActivity: WeakReference<MainActivity>, message: Message, roomId: UUID, msg: String?, triesLeft: Int = 5) {
        // A new callback is built for each attempt. A retry calls this method again with the same
        // message, so a later success updates the same localId row. Starting from the default 5,
        // attempts run with triesLeft 5, 4, 3, 2, 1 and 0, and a further not-in-room reply at 0 is
        // only logged.
        val callback = object : Network.Request.Callback() {
            override fun onReply(result: BaseMessage) {
                // Status stays ERROR for every response except GroupTextPacket, including the retry
                // path: the old attempt is marked ERROR and a later retry may still set
                // RECEIVED_BY_DEVICE.
                var status = Message.Status.ERROR
                if (result is TimestampPacket) {
                    Util.runIfAlive(wrActivity) { mainActivity ->
                        val wait: Int = (result as TimestampPacket).timestamp.toInt() / 1000
                        val text = mainActivity.resources.getQuantityString(R.plurals.plato_error_throttle_text, wait, wait)
                        PopupUtils.instance.showTitledDialog(mainActivity, R.string.plato_error_send_message, text, R.string.plato_ok)
                    }
                } else if (result is RevisionedMessage) {
                    Util.runIfAlive(wrActivity) { mainActivity ->
                        val limit: Int = (result as RevisionedMessage).revision.toInt()
                        val text: String = mainActivity.getString(R.string.plato_error_message_too_long_text, limit)
                        PopupUtils.instance.showTitledDialog(mainActivity, R.string.plato_error_message_too_long_title, text, R.string.plato_ok)
                    }
                } else if (result is StringValueMessage) {
                    if(isNotInRoomOrFollowError(result as StringValueMessage)) {
                        if(triesLeft > 0)
                            // The status of this attempt is still written as ERROR below. The
                            // retry's own reply sets the final status.
                            sendMessageAndSetUpStatusListener(wrActivity, message, roomId, msg, triesLeft - 1)
                        else
                            LogDispatcher.logWarning("Client still not follow group while sending message", "error")
                    } else
                        Util.runIfAlive(wrActivity) { mainActivity ->
                            val text: String = (result as StringValueMessage).stringValue ?: mainActivity.getString(R.string.plato_error_send_message)
                            PopupUtils.instance.showTitledDialog(mainActivity, R.string.plato_error, text, R.string.plato_ok)
                        }
                } else if (result is GroupTextPacket) {
                    status = Message.Status.RECEIVED_BY_DEVICE
                    // Links the server's message id to the local row so later server references
                    // can find it.
                    SQLiteThread.instance.updateServerMessageId(message.localId, (result as GroupTextPacket).messageId)
                } else {
                    val errorMessage = "Unexpected response from Network.SendPublicGroupMessage: $result"
                    LogDispatcher.logWarning(errorMessage, "error")
                }
                // Dialogs go through runIfAlive, but this status update runs on every reply
                // whether or not the activity still exists.
                SQLiteThread.instance.updateStatus(message.localId, message.addressee, status)
            }
        }
        callback.withTrace("sendRoomTextMessage")
        Network.sendRoomTextMessage(roomId, msg, callback)
    }

    /**
     * Creates a new local Group linked to the public group and a new PSession with the current
     * user in the first seat, and stores both before joining. On a tables reply the tables and
     * control id are stored and the activity is refreshed if alive. The callback then runs even
     * when the activity is gone. A "none" reply shows the room-full popup.
     */
    fun sendGroupPSessionInvitation(wrActivity: WeakReference<MainActivity>,
                          groupId: UUID,
                          type: GameType,
                          settings: JSONObject,
                          callback: (Addressee, UUID) -> Unit) {

        // Create a group with a newly generated id for the given public group
        // and a new session with a newly generated pSessionId
        val group = Group(UUID.randomUUID())
        group.publicGroupId = groupId
        LocalData.saveGroup(group)

        val psessionId: UUID = UUID.randomUUID()
        // Two seats, with the second left null.
        val members = arrayOf(App.me, null)
        val psession: App.PSession = App.PSession(psessionId, type, settings, members)
        psession.meCreatedGame = true
        LocalData.writePSession(psession)

        NetworkUtils.instance.joinPSessionRoom(groupId, psession, group.id, object: NetworkUtils.PSessionListener {
            override fun onPSession(tables: PublicGroupTablesMessage) {
                GroupsAsyncDB.instance.updateTablesFromServer(tables, psessionId) {
                    publicGroupTables, groupId, controlId ->
                    GroupManager.updatePrivateGroupControlId(groupId, controlId)
                    Util.runIfAlive(wrActivity) { it.refreshTables(publicGroupTables, groupId) }
                    callback(group, psessionId)
                }
            }
            override fun onNone() {
                Util.runIfAlive(wrActivity) { PopupUtils.instance.showRoomFullErrorPopup(it) }
            }
            override fun onError(description: String) {
                Util.runIfAlive(wrActivity) {
                    val message = description ?: it.getString(R.string.plato_error_try_again)
                    PopupUtils.instance.showTitledDialogWithButtons(it, R.string.plato_error, message, R.string.plato_ok, -1, null, null)
                }
            }
        })
    }

    /**
     * Uses the same retry rule as message sending, with triesLeft counting down from 5 on
     * not-in-room or not-following replies. A TerminatedMessage shows the room-full popup. Any
     * reply type not listed in the when is ignored. onJoinedCallback runs only after the tables
     * from a PublicGroupTablesMessage have been stored.
     */
    fun sendJoinPublicGroupGame(wrActivity: WeakReference<MainActivity>,
                                pSessionId: UUID,
                                publicGroupId: UUID,
                                triesLeft: Int = 5,
                                onJoinedCallback: () -> Unit) {
        val request = object : Network.Request.Callback() {
           override fun onReply(result: BaseMessage) {
               when (result) {
                   is TerminatedMessage -> {
                       Util.runIfAlive(wrActivity) { PopupUtils.instance.showRoomFullErrorPopup(it) }
                   }
                   is StringValueMessage -> {
                       if(isNotInRoomOrFollowError(result))
                           if(triesLeft > 0)
                                sendJoinPublicGroupGame(wrActivity, pSessionId, publicGroupId, triesLeft - 1, onJoinedCallback)
                           else
                               LogDispatcher.logWarning("Client still not follow group while joining game", "error")
                       else
                           Util.runIfAlive(wrActivity) {
                               val text = result.stringValue ?: it.getString(R.string.plato_error_try_again)
                               PopupUtils.instance.showTitledDialog(it, R.string.plato_error, text, R.string.plato_ok)
                           }
                   }
                   is PublicGroupTablesMessage -> {
                       GroupsAsyncDB.instance.updateTablesFromServer(result, pSessionId) {
                           publicGroupTables, groupId, controlId ->
                           GroupManager.updatePrivateGroupControlId(groupId, controlId)
                           Util.runIfAlive(wrActivity) { it.refreshTables(publicGroupTables, groupId) }
                           onJoinedCallback()
                       }
                   }
               }
           }
        }
        request.withTrace("psessionInvitationResponseForPublicRooms")
        Network.sendMemberPair(pSessionId, publicGroupId, request)
    }

    /**
     * Returns true only when Realm holds the group and its stored control id differs. An unknown
     * group gives false.
     */
    fun hasControlIdChanged(privateGroupId: UUID, controlId: Long): Boolean {
        RealmData.openRealm().use { realm ->
            PrivateGroupDAO.getPrivateGroup(realm, privateGroupId.toString())?.let {
                return it.lastControlId != controlId
            }
        }
        return false
    }

    /**
     * Splits the affected members into removals, for REMOVED, and upserts that store the
     * membership ordinal. Active events prune members against every affected id, including the
     * removed ones, and refresh profiles. Inactive events first build client messages and insert
     * them only after profiles are loaded. The DAO and registry writes at the end run right away,
     * without waiting for those callbacks.
     */
    fun onMembersStateChanged(event: GameListResponse) {
        val groupId = App.marshalUUID(event.publicGroupId)
        val controlId = event.sequence
        val toRemove = ArrayList<UUID>()
        val membersToUpdate = ArrayList<GroupMembershipKey>()
        for (memberState in event.items.filterNotNull()) {
            val membership = PrivateMembership.fromMembershipId(memberState.newState.value)
            if (membership === PrivateMembership.REMOVED) {
                toRemove.add(App.marshalUUID(memberState.affectedPublicUserId))
            } else {
                val newMember = GroupMembershipKey()
                newMember.publicUserId = App.marshalUUID(memberState.affectedPublicUserId).toString()
                newMember.groupId = groupId.toString()
                newMember.membershipValue = membership.ordinal
                newMember.refreshKey()
                membersToUpdate.add(newMember)
            }
        }

        // Both branches map the upserted members' ids, so removed users are never
        // profile-refreshed.
        if(event.active) {

            PrivateGroupDAO.removeExcludedGroupMembers(groupId, event.items.filterNotNull().map {
                App.marshalUUID(it.affectedPublicUserId)
            })

            updateUserProfiles(groupId, membersToUpdate.map {
                it.publicUserUuid
            })
        } else {
            PrivateGroupDAO.preparePrivateGroupClientMessages(event.items.filterNotNull(), groupId) {
                messages -> updateUserProfiles(groupId, membersToUpdate.map {
                    it.publicUserUuid
                }) {
                    SQLiteThread.instance.prepareAndInsertClientMessages(messages)
                }
            }
        }

        // The control id is stored after the membership changes it accompanies.
        PrivateGroupDAO.removeGroupMembers(groupId, toRemove)
        PrivateGroupDAO.upsertPrivateGroupMembers(membersToUpdate)
        PrivateGroupDAO.updatePrivateGroupLastControlId(groupId, controlId)
        PublicGroupRegistry.instance.removeMembers(groupId, toRemove)
    }

    /**
     * The field is updated first, and then apply writes the preference asynchronously.
     */
    private fun setGroupsVersion(b: UUID) {
        groupsVersion = b
        val pref = App.context.getSharedPreferences("groupsPref", MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("groupsVersionString", groupsVersion.toString())
        edit.apply()
    }

    /**
     * A missing or empty stored value yields a new random UUID. It is not persisted until
     * setGroupsVersion runs.
     */
    private fun loadGroupsVersion(): UUID {
        val pref = App.context.getSharedPreferences("groupsPref", MODE_PRIVATE)
        if (pref.contains("groupsVersionString")) {
            val uuidStr = pref.getString("groupsVersionString","") ?: ""
            if(uuidStr.isNotEmpty())
                return UUID.fromString(uuidStr)
        }
        return UUID.randomUUID()
    }

    interface MessageListCallback {
        fun onMessagesReady(messages: ArrayList<Message>)
    }

    /**
     * A linear scan of the in-memory list by id.
     */
    fun containsPublicGroup(id: UUID): Boolean {
        return publicGroups.any { it.id == id }
    }

    /**
     * A row for this id whose status is not DEFAULT still counts as absent.
     */
    fun isPrivateGroupAbsent(realm: Realm, groupId: UUID): Boolean {
        return realm.where(PrivateGroup2::class.java).run {
            equalTo("groupId", groupId.toString())
            and()
            equalTo("status", PrivateGroup.Status.DEFAULT.ordinal)
            findFirst() == null
        }
    }

    /**
     * Returns every stored private group, newest timeCreated first, each wrapped as a
     * PrivateGroup.
     */
    fun getPrivateGroups(realm: Realm): List<PrivateGroup> {
        return realm.where(PrivateGroup2::class.java)
                .findAll().sort("timeCreated", Sort.DESCENDING)
                .map { PrivateGroup(it) }
    }

    /**
     * Checks the addressee cache first. Otherwise it uses the caller's Realm or opens one, and
     * closes only a Realm it opened itself. A Realm hit is cached before returning.
     */
    fun findPrivateGroup(realm: Realm?, groupId: String): PrivateGroup? {
        LocalData.getCachedAddressee(PrivateGroup(groupId).toJsonString())?.let {
            return it as PrivateGroup
        }

        val l = realm ?: RealmData.openRealm()

        val group = PrivateGroupDAO.getPrivateGroup(l, groupId)?.let {
            PrivateGroup(it).also { group ->
                LocalData.cacheAddressee(group)
            }
        }

        if (realm == null) l.close()
        return group
    }

    /**
     * Reads and clones the policy for each membership value inside an async transaction, then
     * hands the collected set to the callback on success. No error handler is passed, so on
     * failure the callback never runs.
     */
    fun fetchGroupMemberships(groupId: UUID, callback: (MembershipPolicySet) -> Unit) {

        val policies = ArrayList<GroupMembershipPolicy>()
        RealmData.openRealm().use {
            it.executeTransactionAsync({ realm ->
                for (value in PrivateMembership.values()) {
                    PrivateGroupDAO.getMembershipPolicy(realm, groupId, value)?.clone()?.let {
                        policies.add(it)
                    }
                }
            }, {
                callback(MembershipPolicySet(policies))
            }, null)
        }
    }

    /**
     * Hidden entries become public groups in memory, and active entries go to the private group
     * store, which later calls callback. The version is saved right after both updates start, not
     * after they finish.
     */
    fun updatePublicGroupList(list: VersionedEntries,
                              callback: (PrivateGroup?) -> Unit) {
        val hidden = ArrayList<GroupListEntry>()
        val active = ArrayList<GroupListEntry>()

        for (item in list.entries) {
            if (item.hidden) hidden.add(item)
            else active.add(item)
        }

        updatePublicGroups(hidden)
        PrivateGroupDAO.updateFromPublicGroupList(active, callback)

        // Set the groups version to the one we just received from the server
        val newVersion = App.marshalUUID(list.version)
        setGroupsVersion(newVersion)
    }

    /**
     * Needs the user's own public id. It finds the user's member record, then the policy for that
     * membership, and passes a clone to onPolicyFetched inside the transaction. No callback runs
     * when the member or policy is missing.
     */
    fun fetchMembershipPolicy(
            groupId: UUID,
            onPolicyFetched: (GroupMembershipPolicy) -> Unit) {

        val publicUserId = App.me.publicId
        if (publicUserId == null) {
            LogDispatcher.logWarning("Can't fetch policy, null publicUserId", "error")
            return
        }

        RealmData.openRealm().use {
            it.executeTransaction { realm ->
                val groupMember = PrivateGroupDAO.getGroupMember(realm, groupId, publicUserId)

                groupMember?.also {
                    PrivateGroupDAO.getMembershipPolicy(realm, groupId, it.membership!!)?.clone()?.let {
                        onPolicyFetched(it)
                    }
                }
            }
        }
    }

    /**
     * Loads groups from DB
     */
    fun loadPublicGroups() {
        // The local store is read only while the list is empty. Otherwise listeners are notified
        // at once with the current list.
        if (publicGroups.isEmpty()) {
            GroupsAsyncDB.instance.loadGroups { locallyStoredGroups: List<PublicGroup> ->
                run {
                    publicGroups.clear()
                    publicGroups.addAll(locallyStoredGroups)
                    EventObservable.fireEvent(EventObservable.Event.PUBLIC_GROUP_LIST)
                }
            }
        } else {
            EventObservable.fireEvent(EventObservable.Event.PUBLIC_GROUP_LIST)
        }
    }

    fun followGroups() {
        // Sends the current groupsVersion. A received list is applied and persisted, and
        // PRIVATE_GROUP_LIST fires when the private group store calls back. Errors are only
        // logged.
        NetworkUtils.instance.fetchPublicGroups(groupsVersion, object : NetworkUtils.PublicGroupsListener {
            override fun onPublicGroups(list: VersionedEntries) {
                updatePublicGroupList(list) { EventObservable.fireEvent(EventObservable.Event.PRIVATE_GROUP_LIST) }
            }

            override fun onError(msg: String?) {
                LogDispatcher.logWarning("followPublicGroups: $msg", "error")
            }
        })
    }

    /**
     * Resets the version and empties the local store. The in-memory list is left as is until the
     * next list replaces it.
     */
    fun clearGroups() {
        resetGroupsVersion()
        GroupsAsyncDB.instance.deleteGroups()
    }

    fun hasPrivateGroup(id: UUID, l: Realm?): Boolean {
        return findPrivateGroup(l, id.toString()) != null
    }

    /**
     * Called by leavePrivateGroup after the server accepts the membership change.
     */
    fun unsubscribeGroup(groupId: UUID) {
        Network.sendUuidNotice(groupId)
    }

    /**
     * Merges a list of hidden entries into the current groups. For example, current A and B with
     * an update of B and C leaves B updated in place, creates C and leaves A unmatched. A's
     * conversation is then discarded on the main thread. The result is sorted, the store is
     * emptied and rewritten, and memory is swapped in the write callback.
     */
    private fun updatePublicGroups(list: List<GroupListEntry>) {
        val existingGroups = ArrayList<PublicGroup>()
        existingGroups.addAll(publicGroups)

        val convUpdatedGroupsMap = HashMap<String, GroupListEntry>()
        for (poopPG in list) {
            val uuidString = App.marshalUUID(poopPG.publicGroupId).toString()
            convUpdatedGroupsMap[uuidString] = poopPG
        }

        var newGroupList = ArrayList<PublicGroup>()
        // Matched groups are removed through the iterator, so existingGroups ends up holding only
        // the groups missing from the update.
        val groupIter: MutableIterator<PublicGroup> = existingGroups.iterator()
        while(groupIter.hasNext()) {
            val group = groupIter.next()
            convUpdatedGroupsMap[group.id.toString()]?.let {
                group.updateFrom(it)
                convUpdatedGroupsMap.remove(group.id.toString())
                newGroupList.add(group)
                groupIter.remove()
            }
        }

        //new added groups
        for(poopPG in convUpdatedGroupsMap.values) {
            // Entries still in the map matched no current group, so they are created new.
            newGroupList.add(PublicGroup.create(poopPG))
        }

        // Groups that were not in the update lose their conversations
        if (existingGroups.isNotEmpty()) {
            App.mainHandler.post {

                for(group in existingGroups) {
                    App.activeConversations.discardConversation(group)
                }

                val activity: MainActivity? = App.activityRef.get()
                if (activity != null && !activity.isFinishing) {
                    activity.refreshConversations()
                }
            }

        }

        // Orders by sort, then by safeName within equal sort values.
        newGroupList = ArrayList(newGroupList.sortedWith(compareBy({ it.sort }, { it.safeName })))

        // The store is cleared before writing, so only the merged list remains afterwards.
        GroupsAsyncDB.instance.deleteGroups()

        GroupsAsyncDB.instance.updateGroups(newGroupList) {
            publicGroups.clear()
            publicGroups.addAll(newGroupList)
            EventObservable.fireEvent(EventObservable.Event.PUBLIC_GROUP_LIST)
        }
    }

    /**
     * Registers the members found in the local database, then asks the network for those not
     * found, as compared by Individual equality. The callback runs right after the request is
     * started, without waiting for the network reply.
     */
    fun updateUserProfiles(groupId: UUID, userIds: List<UUID>, onUserProfilesUpdated: (() -> Unit)? = null) {
        SQLiteThread.instance.loadPrivateGroupMembers(userIds) { addresseesFromLocalDB ->
            PublicGroupRegistry.instance.addMembers(groupId, addresseesFromLocalDB)
            val missingAddressees = userIds.map{ Individual(it) }.minus(addresseesFromLocalDB)
            if (!missingAddressees.isEmpty())
                NetworkUtils.instance.refreshAddressees(missingAddressees)
            onUserProfilesUpdated?.invoke()
        }
    }

    /**
     * Compares each open private group conversation with the Realm copy on the Realm thread. Only
     * groups that differ are collected, using the Realm version, and they are dispatched on the
     * main thread. Nothing is dispatched when all match or a group is no longer stored.
     */
    fun updatePrivateGroupConversations(activeConversations: ActiveConversations){
        val privateGroupConversations =
                activeConversations.values.filter { it.addressee is PrivateGroup }

        val realmRunnable = RealmData.RealmTask({ realm: Realm ->
            val currentPrivateGroups = GroupManager.getPrivateGroups(realm)
            val distinctGroups = ArrayList<PrivateGroup>()
            for(conv in privateGroupConversations) {

                val group = conv.addressee as? PrivateGroup ?: continue

                currentPrivateGroups.firstOrNull { it.id == group.id }?.let {
                    if (!group.isSameAs(it)) distinctGroups.add(it)
                }
            }

            if(distinctGroups.isNotEmpty()) {
                val update = ConversationUpdate(distinctGroups)
                App.mainHandler.post {
                    EventObservable.dispatchEvent(
                            EventObservable.Event.PRIVATE_GROUP_CONVERSATION_UPDATE,
                            update)
                }
            }
        })
        RealmData.postToRealmThread(realmRunnable)
    }

    /**
     * A table without settings gets an empty JSON object. The given individual takes the first
     * seat and the second stays null.
     */
    fun createPSessionFromTable(type: GameType, newTable: PublicGroupTable, individual: Individual?): App.PSession {
        val settings = newTable.getSettingsJson() ?:
        JSONObject()
        val members: Array<Individual?> = arrayOf(individual,  null)
        return App.PSession(newTable.pSessionId, type, settings, members)
    }

    /**
     * Removes the member from the stored data first, then from the in-memory registry.
     */
    fun removeMemberFromGroup(groupId: UUID, memberToRemove: UUID) {

        PrivateGroupDAO.removeGroupMembers(groupId, listOf(memberToRemove))

        PublicGroupRegistry.instance.removeMember(groupId, memberToRemove)
    }
}
