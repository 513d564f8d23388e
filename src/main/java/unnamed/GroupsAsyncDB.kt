/*
 * Queues database work for public groups and their tables onto SQLiteThread's handler and carries
 * it out in handleMessage, which dispatches on the Task ordinal that postTask stores in
 * message.what. The posting methods wrap their arguments in the nested request classes and send
 * them as message.obj; each handleMessage branch casts obj back to the type its posting method
 * sent, so the two sides must stay paired. Results and callbacks go back through App.mainHandler.
 * Helpers such as loadTablesPruned, saveTable, removeTable, applyServerTables and storeGroupTable
 * work on the stores directly and are called from those branches. Tables are found by their
 * pSessionId, and removing one can also delete its session and messages and report
 * App.onGameRemoved.
 */
package unnamed

import android.os.Message
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.game.type.GameTypeManager
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PublicGroup
import com.belberix.utils.Util
import java.nio.charset.Charset
import java.util.Date
import plato.lib.common.UUID

/**
 * Object for doing DB related tasks on the DB thread.
 */

object GroupsAsyncDB {
    /**
     * Returns this same object, because a Kotlin object has exactly one instance.
     */
    val instance: GroupsAsyncDB get() = this

    /**
     * Loads the public groups.
     */
    public fun loadGroups(onLoaded: (List<PublicGroup>) -> Unit) {
        // The callback itself becomes message.obj; the LOAD_GROUPS branch drops the message
        // without calling anything if obj is not a function.
        postTask(SQLiteThread.Task.LOAD_GROUPS, onLoaded)
    }

    /**
     * Deletes messages of the group that are older than a week.
     */
    public fun deleteOldMessages(groupId: UUID) {
        // The DELETE_OLD_MESSAGES branch reads the id back as a UUID and deletes group data older
        // than 604,800,000 ms.
        postTask(SQLiteThread.Task.DELETE_OLD_MESSAGES, groupId)
    }

    /**
     * Removes the group's tables and clears the sessions of its game messages in which the user has no seat.
     */
    public fun processGroupMessages(groupId: UUID) {
        // Remove all tables of the group.
        PublicGroupStore.deleteByPublicGroup(groupId)
        // Game messages stored for the group.
        val messagesOnDb = LocalData.readGroupGameMessages(groupId)
        // For each game message stored for the group, the session data is cleared unless a stored
        // session with a seat exists; a missing session is treated the same as one without a seat.
        for (gameMessage in messagesOnDb) {
            val psession = LocalData.readPSession(gameMessage.sessionId)
            if (psession == null || !psession.hasSeat()) {
                // This deletes the session's messages now and posts App.onGameRemoved to the main
                // thread for later.
                GroupsAsyncDB.clearSessionData(gameMessage.sessionId)
            }
        }
    }

    /**
     * Loads the tables of a group, removing locked tables whose session has finished.
     */
    public fun loadTablesPruned(groupId: UUID): List<PublicGroupTable> {
        // The list is pruned in place and then returned, so the caller gets only the tables that
        // survived.
        val tables = PublicGroupStore.findByPublicGroup(groupId)
        // Removal goes through the iterator so that the list can shrink while it is being walked.
        val iter = tables.iterator()
        while (iter.hasNext()) {
            val table = iter.next()
            if (table.isLocked) {
                val sessions = LocalData.readPSession(table.pSessionId)
                if (Util.hasFinished(sessions)) {
                    // With expired set to true, removeTable always deletes the row and returns
                    // true. A locked table counts as having a local member, so its session and
                    // messages are kept and only the table row goes.
                    if (GroupsAsyncDB.removeTable(table, true)) {
                        iter.remove()
                    }
                }
            }
        }
        return tables
    }

    /**
     * Records an interaction for the private group of the given table after a move.
     */
    public fun updateGroupAfterMove(previous: UUID) {
        // The UPDATE_GROUP_AFTER_MOVE branch loads the group by this id and records an interaction
        // time only when that group has a publicGroupId.
        postTask(SQLiteThread.Task.UPDATE_GROUP_AFTER_MOVE, previous)
    }

    /**
     * Saves the given groups.
     */
    public fun updateGroups(groups: ArrayList<PublicGroup>, onUpdated: (() -> Unit)?) {
        // onUpdated may be null; the branch still posts a main-thread runnable, which then invokes
        // nothing.
        postTask(SQLiteThread.Task.UPDATE_GROUPS, GroupsAsyncDB.UpdateGroupsRequest(groups, onUpdated))
    }

    /**
     * Saves a table, carrying over the updatedAt value of the stored copy.
     */
    public fun saveTable(manifold: PublicGroupTable) {
        // Looks up the stored row for the same session so that its updatedAt is carried into the
        // insert, instead of the value the new object holds.
        val previous = PublicGroupStore.findBySessionId(manifold.pSessionId)
        if (previous != null) {
            manifold.updatedAt = previous.updatedAt
        }
        // Callers such as UPDATE_TABLE and applyServerTables change isLocked or isHidden and rely
        // on this to keep the stored timestamp.
        PublicGroupStore.insert(manifold)
    }

    /**
     * Deletes all stored public groups.
     */
    public fun deleteGroups() {
        // The DELETE_GROUPS branch clears all groups without reading message.obj.
        postTask(SQLiteThread.Task.DELETE_GROUPS, -1)
    }

    /**
     * Performs a last message id update for a group.
     */
    public fun updateGroupLastMessageId(groupId: UUID, lastMessageId: Long) {
        // The branch reads this back with an unchecked cast and passes both fields to
        // PublicGroupDao.updateLastModified.
        val request = GroupsAsyncDB.LastMessageIdUpdateRequest(groupId, lastMessageId)
        postTask(SQLiteThread.Task.UPDATE_GROUP_LAST_MESSAGE_ID, request)
    }

    /**
     * Loads the tables of a group.
     */
    public fun loadTables(groupId: UUID, onTablesLoaded: (List<PublicGroupTable>, UUID) -> Unit) {
        // The callback receives the pruned list along with the same groupId, so a caller can match
        // the result to its request.
        postTask(SQLiteThread.Task.LOAD_TABLES, GroupsAsyncDB.LoadTablesRequest(groupId, onTablesLoaded))
    }

    /**
     * Applies the tables of a group received from the server.
     */
    public fun updateTablesFromServer(tables: PublicGroupTablesMessage, complete: UUID?, onTablesUpdated: (List<PublicGroupTable>, UUID, Long) -> Unit) {
        // The callback receives the tables reloaded after the server data is applied, the group id
        // taken from the message, and the message's version. complete is the session whose table
        // is locked afterwards.
        val request = GroupsAsyncDB.UpdateTablesFromServerRequest(tables, complete, onTablesUpdated)
        postTask(SQLiteThread.Task.UPDATE_TABLES_FROM_SERVER, request)
    }

    /**
     * Update the table as required.
     */
    public fun updateTable(pSessionId: UUID, open: Boolean?, active: Boolean?, onUpdated: (PublicGroupTable?) -> Unit) {
        // open is written to isLocked and active to isHidden, and a null leaves that flag
        // unchanged. The callback gets null when no table is stored for the session.
        postTask(SQLiteThread.Task.UPDATE_TABLE, GroupsAsyncDB.UpdateTableRequest(pSessionId, open, active, onUpdated))
    }

    /**
     * Deletes the table of a session.
     */
    public fun deleteTable(pSessionId: UUID, onDeleted: (PublicGroupTable?) -> Unit) {
        // The branch removes the table with expired set to true, so the row is always deleted if
        // found. The callback gets the table as it was found, or null.
        postTask(SQLiteThread.Task.DELETE_TABLE, GroupsAsyncDB.DeleteTableRequest(pSessionId, onDeleted))
    }

    /**
     * Posts a task to the database thread handler.
     */
    public fun postTask(task: SQLiteThread.Task, data: Any) {
        // If SQLiteThread.handler is null, the task is dropped silently and no callback ever runs.
        val handler = SQLiteThread.handler
        // The ordinal goes into message.what and data into message.obj, which is the pair
        // handleMessage dispatches on.
        handler?.sendMessage(handler.obtainMessage(task.ordinal, data))
    }

    /**
     * Request to load the tables of a group.
     */
    public class LoadTablesRequest(val groupId: UUID, val onLoaded: (List<PublicGroupTable>, UUID) -> Unit)

    /**
     * Request to apply tables received from the server.
     */
    public class UpdateTablesFromServerRequest(val tables: PublicGroupTablesMessage, val groupId: UUID?, val onTablesUpdated: (List<PublicGroupTable>, UUID, Long) -> Unit)

    /**
     * Request the deletion of a table.
     */
    class DeleteTableRequest(val pSessionId: UUID, val onDeleted: (PublicGroupTable?) -> Unit)

    /**
     * Request to update a table.
     */
    class UpdateTableRequest(val pSessionId: UUID, val open: Boolean?, val active: Boolean?, val onUpdated: (PublicGroupTable?) -> Unit)

    /**
     * Request an update to the last message id of the group.
     */
    class LastMessageIdUpdateRequest(val groupId: UUID, val lastMessageId: Long)

    /**
     * Request to save groups.
     */
    class UpdateGroupsRequest(val groups: ArrayList<PublicGroup>, val onUpdated: (() -> Unit)?)

    /**
     * Returns true for every Task handled here and false for any other what value. Branches using
     * `as` throw ClassCastException on a mismatched obj, while LOAD_GROUPS and UPDATE_GROUPS use
     * `as?` and just return true.
     */
    public fun handleMessage(message: Message): Boolean {
        when (message.what) {
            SQLiteThread.Task.LOAD_TABLES.ordinal -> {
                val loadTablesRequest = message.obj as GroupsAsyncDB.LoadTablesRequest
                // Pruning happens before the callback, so it never sees locked tables whose
                // sessions have finished.
                val tables = GroupsAsyncDB.loadTablesPruned(loadTablesRequest.groupId)
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        loadTablesRequest.onLoaded.invoke(tables, loadTablesRequest.groupId)
                    }
                })
                return true
            }
            SQLiteThread.Task.LOAD_GROUPS.ordinal -> {
                // At runtime the cast only checks that obj is a one-argument function, because the
                // list's element type is erased.
                val onLoaded = message.obj as? ((List<PublicGroup>) -> Unit) ?: return true
                val sales = PublicGroupDao.loadGroups()
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        onLoaded.invoke(sales)
                    }
                })
                return true
            }
            SQLiteThread.Task.UPDATE_GROUPS.ordinal -> {
                val request = message.obj as? GroupsAsyncDB.UpdateGroupsRequest ?: return true
                PublicGroupDao.saveGroups(request.groups)
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        request.onUpdated?.invoke()
                    }
                })
                return true
            }
            SQLiteThread.Task.DELETE_GROUPS.ordinal -> {
                PublicGroupDao.clearGroups()
                return true
            }
            SQLiteThread.Task.UPDATE_GROUP_LAST_MESSAGE_ID.ordinal -> {
                val updateRequest = message.obj as LastMessageIdUpdateRequest
                PublicGroupDao.updateLastModified(updateRequest.groupId, updateRequest.lastMessageId)
                return true
            }
            SQLiteThread.Task.DELETE_OLD_MESSAGES.ordinal -> {
                // The cutoff is the current time minus 604,800,000 ms, which is exactly seven
                // days.
                val weekAgo = Date().time - 1000L * 60L * 60L * 24L * 7L // ms, sec, min, hr, day
                LocalData.deleteOldPublicGroupData(message.obj as UUID, weekAgo)
                return true
            }
            SQLiteThread.Task.UPDATE_TABLES_FROM_SERVER.ordinal -> {
                val updateRequest = message.obj as UpdateTablesFromServerRequest
                // updateRequest.groupId is passed as the session whose table gets locked. The
                // group itself comes from tables.publicGroupId.
                GroupsAsyncDB.applyServerTables(updateRequest.tables, updateRequest.groupId)

                val groupId = App.marshalUUID(updateRequest.tables.publicGroupId)

                // Send results to the main thread including the new list.
                val tables = GroupsAsyncDB.loadTablesPruned(groupId)
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        updateRequest.onTablesUpdated.invoke(tables, App.marshalUUID(updateRequest.tables.publicGroupId), updateRequest.tables.version)
                    }
                })
                return true
            }
            SQLiteThread.Task.UPDATE_TABLE.ordinal -> {
                val updateRequest = message.obj as UpdateTableRequest
                var table = PublicGroupStore.findBySessionId(updateRequest.pSessionId)

                if (table != null) {
                    if (updateRequest.open != null) {
                        // Only non-null request fields change the table; saveTable then keeps the
                        // stored updatedAt.
                        table.isLocked = updateRequest.open
                    }
                    if (updateRequest.active != null) {
                        table.isHidden = updateRequest.active
                    }
                    GroupsAsyncDB.saveTable(table)
                }

                // Send results to the main thread.
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        // The callback gets the updated table, or null when no row exists for the
                        // session.
                        updateRequest.onUpdated.invoke(table)
                    }
                })
                return true
            }
            SQLiteThread.Task.DELETE_TABLE.ordinal -> {
                val deleteRequest = message.obj as DeleteTableRequest
                var table = PublicGroupStore.findBySessionId(deleteRequest.pSessionId)

                if (table != null) {
                    // With expired set to true the row is always deleted, while session data is
                    // cleared only when the table has no local member.
                    GroupsAsyncDB.removeTable(table, true)
                }

                // Send results to the main thread.
                App.mainHandler.post(object : Runnable {
                    override fun run() {
                        deleteRequest.onDeleted.invoke(table)
                    }
                })
                return true
            }
            SQLiteThread.Task.UPDATE_GROUP_AFTER_MOVE.ordinal -> {
                val previous = message.obj as UUID
                val manager = LocalData.loadGroup(previous)
                val groupId = manager.publicGroupId
                // Groups without a publicGroupId are left untouched.
                if (groupId != null) {
                    // Record the interaction.
                    PrivateGroupDAO.updatePrivateGroupInteractionTime(groupId)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Three cases are possible. With no local member, the messages and session are deleted, the
     * row is deleted and the method returns true. With a local member and expired set, only the
     * row is deleted and it returns true. Otherwise nothing changes and it returns false.
     */
    public fun removeTable(table: PublicGroupTable, expired: Boolean): Boolean {
        val tableId = table.pSessionId
        val localMember = GroupsAsyncDB.hasLocalMember(table)

        if (!localMember) {
            GroupsAsyncDB.clearSessionData(tableId)
            LocalData.deletePSession(tableId)
        }

        if (!localMember || expired) {
            PublicGroupStore.deleteBySessionId(tableId)
            return true
        }

        return false
    }

    /**
     * A locked table always counts as having a local member. An unlocked table counts only if a
     * seated player's platoId equals App.me.name.
     */
    public fun hasLocalMember(table: PublicGroupTable): Boolean {
        if (!table.isLocked) {
            val players = table.seatedPlayers
            for (sp in players) {
                if (sp.platoId == App.me.name) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }

    public fun applyServerTables(tables: PublicGroupTablesMessage, request: UUID?) {

        // The group comes from the message itself, and request is used only as the session to lock
        // at the end.
        val groupId = App.marshalUUID(tables.publicGroupId)
        var position = 0

        // For an active list all tables of the group are removed first, otherwise only the referenced ones.
        if (tables.isActive()) {

            // An active list first deletes every table of the group and clears the sessions in
            // which the user has no seat.
            GroupsAsyncDB.processGroupMessages(groupId)

        } else {

            // Remove the referenced tables where possible.
            for (tn in tables.getRefs()) {
                val tableId = App.marshalUUID(tn)
                val msg = LocalData.readPSession(tableId)
                var table = PublicGroupStore.findBySessionId(tableId)

                if (table != null) {
                    // A referenced table is removed when it has no local member, or when its
                    // session has finished. The return value is ignored here.
                    val timedOut = Util.hasFinished(msg)
                    GroupsAsyncDB.removeTable(table, timedOut)
                }
            }
        }

        // Process tables.
        for (table in tables.getItems()) {
            // Items get consecutive sequence numbers in message order; for example, a sequence of
            // 10 with three items stores 10, 11 and 12. isActive() is passed on as hasFinished.
            GroupsAsyncDB.storeGroupTable(groupId, table, tables.sequence + position, tables.isActive())
            position++
        }

        // The version is recorded only after all items are stored.
        PublicGroupDao.updateLastChecked(groupId, tables.version)

        // Lock the table of the given session.
        if (request != null) {
            // Locking runs after the items are stored, so a table inserted by this same message
            // can be locked.
            var table = PublicGroupStore.findBySessionId(request)
            if (table != null) {
                table.isLocked = true
                GroupsAsyncDB.saveTable(table)
            }
        }
    }

    /**
     * Called from processGroupMessages and removeTable. The message delete is synchronous, while
     * the notification runs later on the main thread.
     */
    public fun clearSessionData(pSessionId: UUID) {
        LocalData.deleteMessagesByUuid(pSessionId)
        App.mainHandler.post(object : Runnable {
            override fun run() {
                App.onGameRemoved(pSessionId)
            }
        })
    }

    /**
     * Nothing is stored when the game type is unknown. Otherwise the table is always saved,
     * possibly locked or with a newly created session.
     */
    public fun storeGroupTable(groupId: UUID, state: GroupState, seq: Long, hasFinished: Boolean) {
        val type = GameTypeManager.getGameTypeOf(state.game)

        if (type != null) {
            val uf = state.userProfile
            // A table whose user profile is the current user gets RECEIVED_BY_DEVICE; any other,
            // including a null profile, gets TO_ME.
            val status = if (uf?.platoId == App.me.safeName)
                com.belberix.messages.Message.Status.RECEIVED_BY_DEVICE else com.belberix.messages.Message.Status.TO_ME

            val profile = state.groupProfile
            // The settings bytes are decoded as UTF-8. toInt() keeps only the low 32 bits of the
            // Long sequence and timestamp.
            val table = PublicGroupTable(groupId, App.marshalUUID(state.groupId), profile.name,
                    App.marshalUUID(state.psessionId), state.sequence.toInt(), status,
                    state.members,
                    String(state.settings, Charset.forName("UTF-8")),
                    state.game.id, state.game.timestamp.toInt(), seq)

            // Session of the table, if any.
            val pSession = LocalData.readPSession(table.pSessionId)

            // The trailing pSession != null makes this branch require a stored session. Given that
            // session, the table is locked when it has a seat or a local member, and hidden when
            // Util.isMyTurn is true.
            if (((pSession != null && pSession.hasSeat()) || GroupsAsyncDB.hasLocalMember(table)) && pSession != null) {
                table.isLocked = true
                table.isHidden = Util.isMyTurn(pSession)
            } else if (state.sequence > 0 && (pSession == null || hasFinished)) {
                val uf1 = state.userProfile
                if (uf1?.platoId == App.me.safeName) {
                    // The table was created by the user: create its session.
                    GroupsAsyncDB.createSessionForTable(groupId, type, table)
                }
            }

            // saveTable carries over the stored updatedAt if a row for this session already
            // exists.
            GroupsAsyncDB.saveTable(table)
        }
    }

    /**
     * Builds and upserts a play session for the table, then stores the table's group and an
     * invitation message that points at that session. message.uuid is set to the public group id.
     */
    public fun createSessionForTable(groupId: UUID, type: GameType, table: PublicGroupTable) {
        val me = App.me
        val playSession = GroupManager.createPSessionFromTable(type, table, me)

        SQLiteThread.upsertPSession(playSession)

        // Store the group and an invitation message for the table.
        val group = PublicGroupTable.toGroup(table)
        LocalData.saveGroup(group)
        var message = PublicGroupTable.toGroupTable(table, group)
        message.individual = me
        message.session = playSession
        message.uuid = groupId
        SQLiteThread.insertMessage(message)
    }
}
