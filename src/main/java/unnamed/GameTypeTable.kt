package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import org.json.JSONObject

/**
 * Table gameType holds one row per game type: a its id, b its protocol version, c the game type
 * as JSON under the keys GameType(JSONObject) reads.
 */
object GameTypeTable {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS gameType (a TEXT NOT NULL, b INTEGER NOT NULL, c TEXT NOT NULL, PRIMARY KEY (a, b))")
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS gameType")
    }

    /**
     * Replaces every stored game type with the list in one transaction. False when the write
     * failed; the stored rows are then unchanged.
     */
    fun replaceAll(gameTypes: List<GameType>): Boolean {
        val db = LocalData.writeDatabase
        db.beginTransaction()
        try {
            db.delete("gameType", null, null)
            for (gameType in gameTypes) {
                val json = JSONObject()
                json.put("revision", gameType.revision)
                json.put("id", gameType.id)
                json.put("protocol_version", gameType.protocolVersion)
                json.put("minimum_sonic_version", gameType.minimumSonicVersion)
                json.put("ui_data", gameType.uiData.toJson())
                json.put("locale", gameType.localeData.toJson())

                val cv = ContentValues()
                cv.put("a", gameType.id)
                cv.put("b", gameType.protocolVersion)
                cv.put("c", json.toString())
                db.insertWithOnConflict("gameType", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Error while writing game types")
            return false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A row that no longer parses is logged and left out.
     */
    fun readAll(): List<GameType> {
        val cursor = LocalData.readDatabase.query("gameType", arrayOf("c"), null, null, null, null, null)
        val gameTypes = ArrayList<GameType>()
        while (cursor.moveToNext()) {
            try {
                gameTypes.add(GameType(JSONObject(cursor.getString(0))))
            } catch (e: Exception) {
                LogDispatcher.logError(e, "Error while reading a stored game type")
            }
        }
        cursor.close()
        return gameTypes
    }
}
