/*
 * Stores discoverable game sessions in one SQLite table, with one row per session id, and rebuilds
 * GameSession objects from those rows. createTable must run before the other calls. upsert writes
 * a row and also saves the seated players through LocalData, and loadAll reads every row back and
 * resolves the players by id. The LOCAL_SEAT flag is 1 when the local player is seated and 0
 * otherwise, and it guards deletes: the plain deletes remove only rows where it is 0, and
 * deleteStaleSessions drops seated rows once their session has finished.
 */
package com.belberix.game.discoverable

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.game.type.GameTypeManager
import com.belberix.utils.Util
import java.util.ArrayList
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.GameSession

object DiscoverableGameDAO {

    private val TABLE_NAME = "discGame"

    // Column names of the discoverable games table
    private object Category {
        val SESSION_ID = "a"
        val GAME_TYPE = "b"
        val SETTINGS = "c"
        val SIZE = "d"
        val SEATED_IDS = "e"
        val LOCAL_SEAT = "f"
        val CONVERSATION_ID = "g"
        val GAME_LIST_ID = "h"
        val START_TIME = "i"
    }

    fun createTable(db: SQLiteDatabase) {
        // IF NOT EXISTS makes repeated calls harmless. It also means a changed column list has no
        // effect on an existing table unless dropTable runs first.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "${Category.SESSION_ID} TEXT PRIMARY KEY, " +
                        "${Category.GAME_TYPE} TEXT NOT NULL, " +
                        "${Category.SETTINGS} TEXT NOT NULL, " +
                        "${Category.SIZE} INTEGER, " +
                        "${Category.SEATED_IDS} TEXT NOT NULL, " +
                        "${Category.LOCAL_SEAT} INTEGER, " +
                        "${Category.CONVERSATION_ID} TEXT NOT NULL, " +
                        "${Category.GAME_LIST_ID} TEXT NOT NULL, " +
                        "${Category.START_TIME} INTEGER" +
                        ")")
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }

    fun deleteByGameListId(gameListId: String) {
        val db = LocalData.writeDatabase

        // Keeps the rows where the local player is seated. The seat flag is bound as the string
        // "0" because selection arguments are strings.
        db.delete(
                TABLE_NAME,
                "${Category.GAME_LIST_ID} = ? AND ${Category.LOCAL_SEAT} = ?",
                arrayOf(gameListId, 0.toString()))
    }

    // Removes the sessions the local player is seated in once they have finished
    fun deleteStaleSessions() {
        val db = LocalData.writeDatabase

        // Groups all the deletes so they commit together. If anything throws before
        // setTransactionSuccessful, endTransaction rolls them back.
        db.beginTransaction()
        try {
            // Reads only sessions whose local seat flag is 1, which the other delete methods never
            // remove.
            val cursor = LocalData.readDatabase.query(
                    TABLE_NAME,
                    arrayOf(Category.SESSION_ID),
                    "${Category.LOCAL_SEAT} = ?",
                    arrayOf(1.toString()),
                    null,
                    null,
                    null)

            while (cursor.moveToNext()) {
                val psessionId = UUID.fromString(cursor.getString(0))
                val session = LocalData.readPSession(psessionId)
                if (Util.hasFinished(session))
                    // Passes true because the default path adds LOCAL_SEAT = 0 and would match
                    // none of these rows.
                    deleteSession(psessionId, true)
            }
            cursor.close()

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteSessions(pSessionIds: List <UUID>) {
        val db = LocalData.writeDatabase

        db.beginTransaction()
        try {
            for (psessionId in pSessionIds)
                // Uses the default isSeated = false, so a session the local player sits in
                // survives this call.
                deleteSession(psessionId)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // When isSeated is true the row is deleted even if the local player is seated
    fun deleteSession(pSessionId: UUID, isSeated: Boolean = false) {
        val db = LocalData.writeDatabase

        val where: String
        val args: Array <String>
        // Example: for a row with LOCAL_SEAT 1, deleteSession(id) removes nothing, while
        // deleteSession(id, true) removes it.
        if (isSeated) {
            where = "${Category.SESSION_ID} = ?"
            args = arrayOf(pSessionId.toString())
        }
        else {
            where = "${Category.SESSION_ID} = ? AND ${Category.LOCAL_SEAT} = ?"
            args = arrayOf(pSessionId.toString(), 0.toString())
        }

        db.delete(
                TABLE_NAME,
                where,
                args)
    }

    fun upsert(dgame: GameSession) {
        val values = ContentValues()
        values.put(Category.SESSION_ID, dgame.psessionId.toString())
        values.put(Category.GAME_TYPE, dgame.gameType.toString())
        values.put(Category.SETTINGS, dgame.settings.toString())
        values.put(Category.SIZE, dgame.seatCount)
        // Two players give "idA, idB", and no players give an empty string. loadAll splits on the
        // same ", " separator, so the two must change together.
        values.put(Category.SEATED_IDS, dgame.seatedPlayers.joinToString ( ", " ) {it.id.toString()})
        values.put(Category.LOCAL_SEAT, (if (dgame.isLocalPlayerSeated) 1 else 0))
        values.put(Category.CONVERSATION_ID, dgame.conversationId.toString())
        values.put(Category.GAME_LIST_ID, dgame.gameListId)
        values.put(Category.START_TIME, dgame.startTime)

        val db = LocalData.writeDatabase

        // CONFLICT_REPLACE on the session id primary key replaces an existing row as a whole,
        // which makes this an upsert.
        db.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE)

        for (user in dgame.seatedPlayers) {
            LocalData.saveIndividualT4(user)
        }
    }

    fun upsertAll(discoverableGames: List <GameSession>) {
        val db = LocalData.writeDatabase

        db.beginTransaction()
        // Either every row written by upsert commits, or, if an exception escapes, none does.
        try {
            for (game in discoverableGames)
                upsert(game)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun loadAll(): List <GameSession> {
        val cursor = LocalData.readDatabase.query(
                TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null,
                null)

        val games = ArrayList <GameSession> ()
        try {
        while (cursor.moveToNext()) {
            val psessionId = UUID.fromString(cursor.getString(cursor.getColumnIndex(Category.SESSION_ID)))
            // A row whose game type key is unknown is skipped rather than returned, and it stays
            // in the table.
            val gameType = GameTypeManager.getGameTypeByKey(cursor.getString(cursor.getColumnIndex(Category.GAME_TYPE))) ?: continue
            val settings = JSONObject(cursor.getString(cursor.getColumnIndex(Category.SETTINGS)))
            val seatCount = cursor.getInt(cursor.getColumnIndex(Category.SIZE))
            // An empty column splits to one empty string, which the filter removes, so the session
            // has no seated players.
            val seatedIds = cursor.getString(cursor.getColumnIndex(Category.SEATED_IDS)).split(", ").filter { it.isNotEmpty() }
            val seatedPlayers = ArrayList <Individual> ()
            for (id in seatedIds)
                seatedPlayers.add(LocalData.getPlayer(UUID.fromString(id)))
            val conversationId = UUID.fromString(cursor.getString(cursor.getColumnIndex(Category.CONVERSATION_ID)))
            val gameListId = cursor.getString(cursor.getColumnIndex(Category.GAME_LIST_ID))
            val startTime = cursor.getLong(cursor.getColumnIndex(Category.START_TIME))
            // LOCAL_SEAT is not read back here, and the constructor receives no seat flag.
            games.add(GameSession(psessionId, gameType, settings, seatCount, seatedPlayers, conversationId, gameListId, startTime))
        }
        } finally {
            cursor.close()
        }
        return games
    }

}
