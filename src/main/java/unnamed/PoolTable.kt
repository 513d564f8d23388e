/*
 * Stores Conversation records in the SQLite table t9, one row per id, through LocalData's read and
 * write databases. createTable and dropTable manage the schema. savePools writes a list in one
 * transaction through insertPool, which replaces any row with the same id, and loadPools reads
 * every row back into Conversation objects.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import java.io.File

object PoolTable {
    fun createTable(db: SQLiteDatabase) {
        //        a: id  b: halfDollars  c: playerLimit  d: joined  e: title  f: description  g: iconUrl  h: system    i: gameTypeId       j: priority
        db.execSQL("CREATE TABLE IF NOT EXISTS t9 (a TEXT PRIMARY KEY, b INTEGER DEFAULT -2147483648, c INTEGER DEFAULT -1, d INTEGER DEFAULT 0, e TEXT NOT NULL, f TEXT NOT NULL, g TEXT NOT NULL, h INTEGER DEFAULT 0, i TEXT NOT NULL, j INTEGER DEFAULT 2147483647)")

        // Creating the table also deletes the files q and v from LocalData.filesDir. Any exception
        // there is ignored, and File.delete on a missing file simply returns false.
        try {
            File(LocalData.filesDir, "q").delete()
            File(LocalData.filesDir, "v").delete()
        } catch (ignored: Exception) {
        }

    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS t9")
    }

    fun savePools(pools: List<Conversation>) {
        val d = LocalData.writeDatabase

        // The transaction commits only if every insert finishes. An exception from any insert
        // skips setTransactionSuccessful, so endTransaction rolls back every row from this call.
        d.beginTransaction()
        try {
            for (p in pools) {
                insertPool(p)
            }
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }

    fun insertPool(pool: Conversation) {
        val cv = ContentValues()
        cv.put("a", pool.id)
        cv.put("b", pool.halfDollars)
        cv.put("c", pool.playerLimit)
        cv.put("d", pool.joined)
        cv.put("e", pool.title)
        cv.put("f", pool.description)
        cv.put("g", pool.iconUrl)
        cv.put("h", if (pool.system) 1 else 0)
        cv.put("i", pool.gameTypeId)
        cv.put("j", pool.priority)

        // The conflict check uses the primary key a, so saving a pool whose id already exists
        // replaces the whole row instead of adding a second one.
        LocalData.writeDatabase.insertWithOnConflict("t9", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun loadPools(): List<Conversation> {
        // No selection or ordering is passed, so every row is returned in whatever order SQLite
        // gives. Column b is passed as the second constructor argument, which is the slot
        // insertPool fills from halfDollars.
        val c = LocalData.readDatabase.query("t9", null, null, null, null, null, null, null)
        val pools = ArrayList<Conversation>()
        while (c.moveToNext()) {
            val id = c.getString(c.getColumnIndex("a"))
            val egg = c.getInt(c.getColumnIndex("b"))
            val playerLimit = c.getInt(c.getColumnIndex("c"))
            val joined = c.getLong(c.getColumnIndex("d"))
            val name = c.getString(c.getColumnIndex("e"))
            val description = c.getString(c.getColumnIndex("f"))
            val iconUrl = c.getString(c.getColumnIndex("g"))
            val system = c.getInt(c.getColumnIndex("h")) == 1
            val gameTypeId = c.getString(c.getColumnIndex("i"))
            val priority = c.getInt(c.getColumnIndex("j"))
            pools.add(Conversation(id, egg, playerLimit, joined, name, description, iconUrl, system, gameTypeId, priority))
        }
        c.close()

        return pools
    }
}
