/*
 * Stores MessageTarget favorites in the SQLite table fav: column b holds the target's kind, column
 * c its key, and a is the autoincrement row id. createTable also seeds the table. If no private
 * groups are stored locally, it adds the targets of three games; otherwise it adds one target per
 * private group. save, delete and exists all match rows on the kind and key pair. getAll rebuilds
 * a MessageTarget from every row.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import com.belberix.game.GameIdConstant
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import java.util.ArrayList

object FavoritesStore {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS fav " +
                "(a INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "b INTEGER, " +
                "c TEXT NOT NULL)")

        val realm = RealmData.store.openRealm()
        val localGroups = GroupManager.instance.getPrivateGroups(realm)
        realm.close()

        if (localGroups.isEmpty()) {
            for (gameId in listOf(GameIdConstant.TABLE_SOCCER, GameIdConstant.POOL, GameIdConstant.OCHO)) {
                save(MessageTarget.forGame(gameId.id), db)
            }
        } else {
            for (individual in localGroups) {
                save(MessageTarget.forPrivateGroup(individual.id), db)
            }
        }
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS fav")
    }

    /**
     * Removes every row whose kind and key match. Nothing happens when none match.
     */
    fun delete(favoriteItem: MessageTarget) {
        val whereArgs = arrayOf(favoriteItem.kind.toString(), favoriteItem.key)
        LocalData.writeDatabase.delete("fav", "b= ? AND c = ?", whereArgs)
    }

    /**
     * Returns the a value of the first row matching the kind and key, or -1 when no row matches.
     */
    private fun findRowId(favoriteItem: MessageTarget, database: SQLiteDatabase): Int {
        val whereArgs = arrayOf(favoriteItem.kind.toString(), favoriteItem.key)
        val existingRowCursor = database.query("fav", arrayOf("a"), "b= ? AND c = ?",
                whereArgs, null, null, null)

        val existingRowId = if (existingRowCursor.moveToNext()) {
            existingRowCursor.getInt(existingRowCursor.getColumnIndex("a"))
        } else {
            -1
        }

        existingRowCursor.close()
        return existingRowId
    }

    /**
     * Works as an upsert. When a matching row exists, its id goes into a, so CONFLICT_REPLACE
     * overwrites that row instead of adding a duplicate. For example, if the pair already sits at
     * row 7, the insert targets a = 7 and the row count stays the same. createTable passes in the
     * db it is building the table in.
     */
    fun save(favoriteItem: MessageTarget, db: SQLiteDatabase = LocalData.writeDatabase) {
        val values = ContentValues()
        values.put("b", favoriteItem.kind.toString())
        values.put("c", favoriteItem.key)

        val existingRowId = findRowId(favoriteItem, db)
        if (existingRowId != -1) {
            values.put("a", existingRowId)
        }

        db.insertWithOnConflict("fav", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun exists(favoriteItem: MessageTarget): Boolean {
        val colNames = arrayOf("a")
        val whereArgs = arrayOf(favoriteItem.kind.toString(), favoriteItem.key)
        val seenFavoriteCursor = LocalData.readDatabase.query("fav", colNames, "b= ? AND c = ?", whereArgs, null, null, null)
        val exists = seenFavoriteCursor.moveToNext()
        seenFavoriteCursor.close()
        return exists
    }

    fun getAll(): List<MessageTarget> {
        val colNames = arrayOf("b", "c")
        val cursor = LocalData.readDatabase.query("fav", colNames, null, null, null, null, null)
        val favoriteItems = ArrayList<MessageTarget>()
        while (cursor.moveToNext()) {
            val favoriteItemKind = cursor.getInt(cursor.getColumnIndex("b"))
            val favoriteItemId = cursor.getString(cursor.getColumnIndex("c"))
            val favoriteItem = MessageTarget(favoriteItemKind, favoriteItemId)
            favoriteItems.add(favoriteItem)
        }
        cursor.close()
        return favoriteItems
    }
}
