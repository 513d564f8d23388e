package com.belberix.game.type

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.belberix.App
import com.belberix.PlatoApp
import com.belberix.SQLiteThread
import com.belberix.game.GameIdConstant
import java.util.concurrent.ConcurrentHashMap
import plato.lib.common.UUID
import unnamed.GameType
import unnamed.GameTypeTable
import unnamed.IdTimestampMessage
import unnamed.LogDispatcher
import unnamed.ResultProvider

/**
 * The GameTypeManager provides a centralized access point to all GameType data available on the device.
 */
object GameTypeManager {
    val instance: GameTypeManager get() = this


    var localGameTypes: ConcurrentHashMap<String, GameType> = ConcurrentHashMap<String, GameType>()
    val hiddenGameIds = arrayOf(GameIdConstant.HOLDEM.id, GameIdConstant.BIG_TWO.id, GameIdConstant.GIN_RUMMY.id)
    /**
     * Passes true, so on a MENA build the ids in hiddenGameIds are left out.
     */
    val gameTypes: Array<GameType> get() = getLatestGameTypes(true)

    class ByDisplayOrderComparator : Comparator<GameType> {
        override fun compare(gameType1: GameType, gameType2: GameType): Int {
            // Ascending display order, so 3 against 5 gives -2 and the 3 sorts first.
            return gameType1.uiData.sort - gameType2.uiData.sort
        }
    }

    class WriteSuccessRunnable constructor(private val request: WriteGameTypesRequest) : Runnable {

        override fun run() {
            request.onWriteSuccess.produce()
        }
    }

    data class WriteGameTypesRequest constructor(val gameTypeList: List<GameType>, val onWriteSuccess: ResultProvider<Unit>)


    /**
     * Looks up a GameType by id and protocol version; a missing one is reported.
     */
    fun getGameType(id: String, protocolVersion: Int): GameType? {
        val key = buildKey(id, protocolVersion)
        return getGameTypeByKey(key)
    }

    fun reportMissingGameType(key: String?) {
        var exceptionMessage = "Unable to find gameType for string \"$key\". Count of available gameTypes is ${localGameTypes.size}"
        if (!TextUtils.isEmpty(key)) {
            //Try to get the protocol version for a matching GUID, for inclusion in the exception.
            val separator = key!!.indexOf('/')
            if (separator != -1) {
                val id = key.substring(0, separator)
                val availableVersionsList: MutableList<Int> = mutableListOf<Int>()
                getLocalGameTypesArray().forEach {
                    if (it.id == id) {
                        availableVersionsList.add(it.protocolVersion)
                    }
                }
                exceptionMessage += ". Available protocol versions: ${availableVersionsList.joinToString()}"
            }
        }
        // A new Throwable records the stack trace of the caller that failed the lookup.
        LogDispatcher.logError(Throwable(), exceptionMessage)
    }

    /**
     * Returns the number of distinct GameTypes in the local GameTypes map.
     */
    fun countDistinctGameTypes(): Int {
        // Counts ids, not versions: abc/1, abc/2 and xyz/1 give 2.
        val distinctGameTypes: MutableMap<String, GameType> = HashMap<String, GameType>()
        for (gameType: GameType in getLocalGameTypesArray()) {
            if (!distinctGameTypes.contains(gameType.id)) {
                distinctGameTypes[gameType.id] = gameType
            }
        }

        return distinctGameTypes.size
    }

    fun getLocalGameTypesArray(): Array<GameType> {
        return localGameTypes.values.toTypedArray()
    }

    fun getSavedVersion(): UUID {
        val preferences: SharedPreferences = getPreferences()
        // "0-0" is the fallback when no version has been saved yet.
        val uuidString: String = preferences.getString("GameTypesVersion", "0-0") ?: "0-0"
        return UUID.fromString(uuidString)
    }

    fun saveVersion(version: UUID) {
        val preferences: SharedPreferences = getPreferences()
        preferences.edit().putString("GameTypesVersion", version.toString()).apply()
    }

    fun getPreferences(): SharedPreferences =
        App.context.getSharedPreferences("GameTypesSharedPreferenceFileName", Context.MODE_PRIVATE)

    fun replaceGameTypes(gameTypeList: List<GameType>) {
        // Items that share an id and protocolVersion collapse to one entry, and the last one in
        // the list wins.
        localGameTypes = ConcurrentHashMap(gameTypeList.size)
        for (gameType: GameType in gameTypeList) {
            val key = buildKey(gameType.id, gameType.protocolVersion)
            localGameTypes[key] = gameType
        }
    }

    /**
     * Given the id of a game type, we return the latest protocol version of it
     *
     * @param id of the game type
     * @return the latest gameType
     */
    fun getLatestGameType(id: String): GameType? {
        var latestGT: GameType? = null
        for (gameType: GameType in getLocalGameTypesArray()) {
            // && binds tighter than ||. The first match is taken, and it is replaced only by a
            // strictly higher protocol version, so equal versions keep the first one found.
            if (gameType.id == id && latestGT == null || gameType.id == id && latestGT!!.protocolVersion < gameType.protocolVersion) {
                latestGT = gameType
            }
        }

        return latestGT
    }

    /**
     * Writes the given GameTypes to the database, unless the version is the saved one
     * and the local map already holds exactly these GameTypes.
     *
     * Once the write succeeds, the saved version and the local map are replaced.
     */
    fun updateGameTypes(version: UUID, parsedItems: List<GameType>) {
        if (parsedItems.isEmpty()) {
            LogDispatcher.logWarning("Received empty map of game types for version: $version", "error")
            return
        }

        // The write is skipped only when the version matches the saved one, the sizes match, and
        // every parsed id/protocolVersion key is already in the local map.
        val mustUpdateGameTypes: Boolean =
            version != GameTypeManager.getSavedVersion()
                || parsedItems.size != GameTypeManager.localGameTypes.size
                || !parsedItems.all { localGameTypes.containsKey(buildKey(it.id, it.protocolVersion)) }

        if (mustUpdateGameTypes) {
            // Runs on the main thread only after GameTypeTable.replaceAll succeeds. The version is
            // saved only then, so after a failed write the saved version still differs and the
            // next call with this version writes again.
            val writeGameTypesRequest = WriteGameTypesRequest(parsedItems, object : ResultProvider<Unit> {
                override fun produce(): Unit {
                    saveVersion(version)
                    replaceGameTypes(parsedItems)
                    App.reloadSessions()
                    return Unit
                }
            })
            sendDatabaseTask(SQLiteThread.Task.WRITE_GAME_TYPES, writeGameTypesRequest)
        }
    }

    val hiddenGameIdsList: Array<String>
        get() = hiddenGameIds

    fun getGameTypeOf(type: IdTimestampMessage): GameType? {
        // The message's timestamp is used as the protocol version and narrowed to Int.
        return getGameType(type.id, type.timestamp.toInt())
    }

    fun getGameTypeByKey(key: String?): GameType? {
        val gameType: GameType? = if (key == null) null else localGameTypes[key]

        if (gameType == null) {
            reportMissingGameType(key)
        }

        return gameType
    }

    /**
     * Returns the latest protocol version of each [GameType], sorted by display order.
     * With [ignoreMENAFiltering] set on a MENA build, the hidden game ids are left out.
     */
    fun getLatestGameTypes(ignoreMENAFiltering: Boolean = false): Array<GameType> {
        // HashMap cannot be used here, since it will change the order of insertion
        val latestGameTypes = LinkedHashMap<String, GameType>()
        for (potentialLatestGameType in getLocalGameTypesArray()) {
            val maybeEntry: GameType? = latestGameTypes[potentialLatestGameType.id]
            // Strictly greater, so on equal protocol versions the entry seen first stays.
            if (maybeEntry == null || potentialLatestGameType.protocolVersion > maybeEntry.protocolVersion) {
                latestGameTypes[potentialLatestGameType.id] = potentialLatestGameType
            }
        }

        if (ignoreMENAFiltering && PlatoApp.isMenaBuild()) {
            for (hiddenGame in hiddenGameIdsList) {
                latestGameTypes.remove(hiddenGame)
            }
        }

        // now, sort by display order
        return latestGameTypes.values.sortedWith(ByDisplayOrderComparator()).toTypedArray()
    }

    val isEmpty: Boolean
        get() {
            return localGameTypes.isEmpty()
        }

    /**
     * Sends a database task for the [SQLiteThread.handler] to process.
     */
    fun sendDatabaseTask(task: SQLiteThread.Task, request: Any?) {
        // With no handler the task is dropped, and onWriteSuccess never runs.
        val handler: Handler? = SQLiteThread.instance.handler
        if (handler != null) {
            // what is the task ordinal, which handleMessage compares against the same enum's
            // ordinal.
            val msg: Message? = handler.obtainMessage(task.ordinal, request)
            msg?.sendToTarget()
        }
    }

    fun handleMessage(msg: Message): Boolean {
        if (msg.what == SQLiteThread.Task.WRITE_GAME_TYPES.ordinal) {
            // Write GameTypes.
            val writeGameTypesRequest = msg.obj as WriteGameTypesRequest
            if (GameTypeTable.replaceAll(writeGameTypesRequest.gameTypeList)) {
                // On success, run the request's onWriteSuccess callback on the main thread.
                App.mainHandler.post(WriteSuccessRunnable(writeGameTypesRequest))
            }
            // True marks the message as handled. False leaves other tasks to other code.
            return true
        }
        return false
    }

    fun buildKey(id: String, protocolVersion: Int): String {
        // For example, id "abc" and version 2 give "abc/2".
        return "$id/$protocolVersion"
    }

}
