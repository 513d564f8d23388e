/*
 * Stores ProfileInfo rows in the SQLite table supplprofile keyed by user id, with text columns a,
 * b and c holding the user id, version and bio.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import plato.lib.common.UUID

object SupplProfileDao {

    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS supplprofile (a TEXT PRIMARY KEY, b TEXT NOT NULL, c TEXT NOT NULL)")
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS supplprofile")
    }

    fun save(profile: ProfileInfo) {
        val values = ContentValues()

        values.put("a", profile.userId.toString())
        values.put("b", profile.version.toString())
        values.put("c", profile.bio)

        // CONFLICT_REPLACE makes a save for an existing user id overwrite that row instead of
        // failing.
        LocalData.writeDatabase.insertWithOnConflict("supplprofile", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun load(userId: UUID) : ProfileInfo? {
        // The limit of 1 matches the primary key, which allows at most one row per user id.
        val cursor = LocalData.readDatabase.query("supplprofile", arrayOf("b", "c"), "a = ?", arrayOf(userId.toString()), null, null, null, "1")

        // Returns null when no row matches; the cursor is closed on both paths.
        if (cursor.moveToNext()) {
            val version = UUID.fromString(cursor.getString(cursor.getColumnIndex("b")))
            val bio = cursor.getString(cursor.getColumnIndex("c"))

            cursor.close()

            return ProfileInfo(userId, version, bio)
        }

        cursor.close()

        return null
    }

    fun delete(userId: UUID) : Boolean {
        val count = LocalData.writeDatabase.delete("supplprofile", "a = ?", arrayOf(userId.toString()))
        // True only when a row with that user id was removed.
        return count > 0
    }
}
