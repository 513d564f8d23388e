/*
 * Maintains the rm_msg_lookup table, which links a local message id (lMsgId) to a server id
 * (sMsgId), a time (t) and an id string (rmId). checkDuplicate looks rows up by rmId and server id
 * and, on a hit, asks LocalData whether the stored message has the same text and sender. The other
 * methods add rows, remove them, prune them by time and re-key them. Reads go through
 * LocalData.readDatabase; writes go through LocalData.writeDatabase or a caller-supplied database.
 * createTable must have run before the other methods.
 */
package com.belberix.messages

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import plato.lib.common.UUID
import unnamed.PrivateGroupTextMessage
import unnamed.PublicGroupTextMessage

object MessageDAO {
    /**
     * Queries return the columns in this order, so index 0 is lMsgId.
     */
    val columns = arrayOf(
            "lMsgId",
            "sMsgId",
            "t",
            "rmId"
    )

    fun createTable(db: SQLiteDatabase) {
        // IF NOT EXISTS makes the call repeatable. lMsgId is the primary key, so there is one row
        // per local message.
        db.execSQL("CREATE TABLE IF NOT EXISTS rm_msg_lookup (lMsgId INTEGER PRIMARY KEY, sMsgId INTEGER NOT NULL, t INTEGER, rmId TEXT NOT NULL)")
    }

    fun checkDuplicate(
            publicGroupId: UUID, serverMsgId: Long, senderId: UUID?, messageText: String
    ): DuplicateStatus {
        val query = "rmId = ? AND sMsgId = $serverMsgId"
        // The room id is bound as a parameter, the server id is placed directly in the SQL text,
        // and at most one row is read.
        val cursor = LocalData.readDatabase.query(
                "rm_msg_lookup",
                columns,
                query,
                arrayOf(publicGroupId.toString()),
                null,
                null,
                null,
                "1"
        )
        val localId = if (cursor.moveToNext()) cursor.getInt(0) else null
        cursor.close()

        return if (localId != null) {
            // A null sender is compared as an empty string.
            val sameContent = LocalData.matchesMessage(
                    localId,
                    messageText,
                    senderId?.toString() ?: ""
            )

            val duplicateStatus = if (sameContent)
                DuplicateStatus.DUPLICATE_SAME_CONTENT
            else
                DuplicateStatus.DUPLICATE_DIFFERENT_CONTENT

            // The id is written onto the shared enum constant, so a later hit returning the same
            // constant overwrites it. It should be read right after the call. NOT_DUPLICATE is
            // never written here and keeps -1.
            duplicateStatus.duplicateLocalMessageId = localId
            duplicateStatus
        } else {
            DuplicateStatus.NOT_DUPLICATE
        }
    }

    fun insertLookup(dbWriter: SQLiteDatabase, message: Message) {
        // Only public and private group text messages with a non-null uuid get a row; everything
        // else returns without writing.
        if (message is PublicGroupTextMessage || message is PrivateGroupTextMessage) {
            if (message.uuid == null) return

            val values = ContentValues()
            values.put("lMsgId", message.localId)
            values.put("sMsgId", message.serverMsgId)
            // rmId takes the message's uuid string; t takes createdTime.
            values.put("rmId", message.uuid!!.toString())
            values.put("t", message.createdTime)
            dbWriter.insert("rm_msg_lookup", null, values)
        }
    }

    fun deleteLookup(publicGroupId: UUID, serverMsgId: Long) {
        // Removes the row for one room and server message id; if no row matches, nothing changes.
        val where = "rmId = ? AND sMsgId = $serverMsgId"
        LocalData.writeDatabase.delete(
                "rm_msg_lookup",
                where,
                arrayOf(publicGroupId.toString())
        )
    }

    fun deleteOlderThan(
            dbWriter: SQLiteDatabase,
            publicGroupId: UUID,
            cutOffTime: Long
    ) {
        // The comparison is strict, so a row whose t equals cutOffTime is kept.
        val where = "rmId = ? AND t < ?"
        dbWriter.delete(
                "rm_msg_lookup",
                where,
                arrayOf(publicGroupId.toString(), cutOffTime.toString())
        )
    }

    /**
     * Re-keys the row found by local id to the new server id, so later checkDuplicate and
     * deleteLookup calls match it.
     */
    fun updateServerMsgId(localId: Long, serverMsgId: Long) {
        val values = ContentValues()
        values.put("sMsgId", serverMsgId)
        LocalData.writeDatabase.update(
                "rm_msg_lookup",
                values,
                "lMsgId = ?",
                arrayOf(localId.toString())
        )
    }

    /**
     * Every constant starts with -1 as its duplicateLocalMessageId; checkDuplicate sets it only on
     * the two duplicate constants.
     */
    enum class DuplicateStatus(var duplicateLocalMessageId: Int) {
        NOT_DUPLICATE(-1),
        DUPLICATE_DIFFERENT_CONTENT(-1),
        DUPLICATE_SAME_CONTENT(-1);
    }
}
