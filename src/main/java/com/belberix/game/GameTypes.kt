/*
 * Keeps the catalog of known game types in a concurrent map keyed by each type's string form,
 * along with a revision UUID. The map is filled either from a GameListMessage, skipping entries
 * that fail to parse, or by Java deserialization. Serialization writes the revision, then a short
 * count, then each type in turn. Lookups either pick the highest protocol_version for an id or
 * fetch an exact id/version key, logging a diagnostic when the key is absent. The companion object
 * stores the revision in shared preferences, and serializing the object also saves it there.
 */
package com.belberix.game

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.belberix.App
import com.belberix.PlatoApp
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import plato.lib.common.UUID
import unnamed.ErrorLogger
import unnamed.GameListMessage
import unnamed.ObjectStreams

class GameTypes
    : ConcurrentHashMap<String, GameType>, Serializable {

    @JvmField
    var gameTypesRevision: UUID

    @Throws(IOException::class)
    private fun readObject(inputStream: ObjectInputStream) {

        val revision = ObjectStreams.readObject(inputStream, UUID::class.java) as UUID
        this.gameTypesRevision = revision

        // The count is read as a short to match writeShort in writeObject, so both methods must
        // keep the same order: revision, count, then the types.
        val count = inputStream.readShort().toInt()
        for (i in 0 until count) {
            val gameType = GameType.readGameType(inputStream)
            // Entries for which readGameType returns null are dropped, so the map can end up
            // smaller than count.
            if (gameType != null) {
                this[gameType.toString()] = gameType
            }
        }

    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        out.writeObject(this.gameTypesRevision)

        out.writeShort(this.size)
        for (gameType in this.values) {
            gameType.writeToStream(out)
        }

        // Serializing has a side effect: the revision just written becomes the one loadRevision
        // returns.
        saveRevision(this.gameTypesRevision)

    }

    constructor() : super() {
        gameTypesRevision = UUID()
    }

    constructor(list: GameListMessage) : super() {
        val gameList = list.gameList
        val revision = list.version
        val gameTypesRevision = App.marshalUUID(revision)
        this.gameTypesRevision = gameTypesRevision

        for (gameEntry in gameList.games) {
            var gameType: GameType? = null

            // A JSONException for one entry is logged with that entry's id and the entry is
            // skipped, while later entries still load. A later entry with the same key replaces an
            // earlier one.
            try {
                gameType = GameType(gameEntry)
            } catch (e: JSONException) {
                ErrorLogger.log(e, "Error while constructing GameType from POOP.GameList: " + gameEntry.id)
            }

            if (gameType == null) {
                continue
            }

            this[gameType.toString()] = gameType
        }

    }

    fun getAllTypes(): Array<GameType> {
        val gts = this.values
        return gts.toTypedArray<GameType>()
    }

    fun getAllLatest(): Array<GameType> {

        return this.getLatestTypes()

    }

    fun getLatestById(id: String): GameType? {
        var latest: GameType? = null
        for (type in this.getAllTypes()) {
            // The strict less-than means that when two types share a protocol_version, the first
            // one met in map iteration order is kept.
            if (type.id == id && (latest == null || latest.protocol_version < type.protocol_version)) {
                latest = type
            }
        }
        return latest
    }

    fun logMissing(gameType: String?) {
        var msg = "Unable to find gameType for string \"" + gameType + "\". Count of available gameTypes is " + this.size
        if (!TextUtils.isEmpty(gameType)) {
            // The version list is added only for keys containing a slash. For the key "abc/5", the
            // id "abc" is taken and every stored protocol_version for it is listed, such as "2,
            // 3".
            val index = gameType!!.indexOf('/')
            if (index != -1) {
                val id = gameType.substring(0, index)
                val versions = ArrayList<Int>()

                for (type in this.getAllTypes()) {
                    if (type.id == id) {
                        versions.add(type.protocol_version)
                    }
                }
                val versionsStr = versions.joinToString()

                msg = msg + ". Available protocol versions: " + versionsStr
            }
        }

        // A new Throwable is logged so that the report carries the stack trace of this call.
        ErrorLogger.log(Throwable(), msg)
    }

    fun countDistinctIds(): Int {
        // Only the keys of this temporary map matter, so its size is the number of distinct ids.
        val map = HashMap<String, GameType>()

        for (type in this.getAllTypes()) {
            if (map.containsKey(type.id)) {
                continue
            }

            val id = type.id
            map[id] = type
        }

        return map.size
    }

    fun getRequired(key: String?): GameType? {
        var type: GameType? = null

        // ConcurrentHashMap rejects null keys, so a null key skips the lookup and is reported as
        // missing instead.
        if ( key != null ) {
            type = this[key]
        }

        if (type == null) {
            this.logMissing(key)
        }

        return type
    }

    fun getByIdAndVersion(id: String, version: Int): GameType? {
        // For the id "abc" and version 2, this looks up "abc/2" and logs a message if that key is
        // absent.
        val key = makeTypeKey(id, version)
        return this.getRequired(key)
    }

    fun getLatestTypes(excludeDefaultTypes: Boolean = false): Array<GameType> {
        val types = LinkedHashMap<String, GameType>()
        for (gt in this.getAllTypes()) {
            val existing = types[gt.id]
            if (existing == null || gt.protocol_version > existing.protocol_version) {
                types[gt.id] = gt
            }
        }

        // Default ids are removed only when the caller asks for it and the app-wide setting also
        // says to hide them.
        if ( excludeDefaultTypes && PlatoApp.shouldHideDefaultGameTypes() ) {
            // Drop the built-in game types from the result
            for ( id in GameType.defaultGameIds ) {
                types.remove(id)
            }
        }

        val gameTypes = types.values
        // The LinkedHashMap insertion order is discarded here, because the final order comes from
        // GameType.SortComparator.
        val sorted = gameTypes.sortedWith(GameType.SortComparator())
        return sorted.toTypedArray<GameType>()

    }

    companion object {

        const val serialVersionUID = 0L

        private var REVISION_DEFAULT = "0-0"

        fun makeTypeKey(gameType: String, protocolVersion: Int): String {
            return "$gameType/$protocolVersion"
        }

        fun loadRevision(): UUID {
            val sp: SharedPreferences = App.context.getSharedPreferences("GameTypesSharedPreferenceFileName", Context.MODE_PRIVATE)
            val revString = sp.getString("GameTypesRevisionSharedPreference", REVISION_DEFAULT)
            // If nothing was saved yet, the default revision string is parsed instead.
            return UUID.fromString(revString ?: REVISION_DEFAULT)
        }

        fun saveRevision(version: UUID) {
            val sp: SharedPreferences = App.context.getSharedPreferences("GameTypesSharedPreferenceFileName", Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            sp.edit().putString("GameTypesRevisionSharedPreference", version.toString()).apply()
        }

    }

}
