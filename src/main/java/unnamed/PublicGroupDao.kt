/*
 * Stores public groups in the SQLite table pg, with the game filters serialized as a
 * Java-serialized blob in column t. saveGroups writes rows and loadGroups rebuilds the full list
 * sorted by s then n. getGroupById reads a single row, and findGroup tries
 * GroupManager.publicGroupList before falling back to it. The update methods touch a single
 * column, and migrateAddSortColumn adds the s column that createTable leaves out.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belberix.LocalData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PublicGroup
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import plato.lib.common.UUID

object PublicGroupDao {
    /**
     * The column set loadGroups reads, including s, which exists only after migrateAddSortColumn
     * has run.
     */
    private val COLUMNS = arrayOf(
        "t",
        "id",
        "v",
        "n",
        "d",
        "pt",
        "lm",
        "lc",
        "s"
    )

    /**
     * The table has no s column here; migrateAddSortColumn must run before saveGroups or
     * loadGroups use it.
     */
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "pg" + " ("
                + "id" + " TEXT PRIMARY KEY, "
                + "v" + " TEXT NOT NULL, "
                + "n" + " TEXT, "
                + "d" + " TEXT, "
                + "pt" + " TEXT, "
                + "t" + " BLOB, "
                + "lm" + " INTEGER, "
                + "lc" + " INTEGER" + ")")
    }

    /**
     * The groups version is reset on every call. The column is added only when missing, so
     * repeated calls do not fail, and existing rows get -1, which sorts them first.
     */
    fun migrateAddSortColumn(db: SQLiteDatabase) {
        GroupManager.resetGroupsVersion()
        if (!LocalData.DatabaseHelper.columnExists("pg", "s", db)) {
            db.execSQL("ALTER TABLE pg ADD s INTEGER DEFAULT -1 NOT NULL")
        }
    }

    /**
     * Returns a group carrying only its id when no row matches. Even on a match, d, s and t are
     * not read.
     */
    fun getGroupById(id: UUID): PublicGroup {
        val group = PublicGroup(id)

        // The query runs while holding the lock on GroupManager.publicGroupList.
        synchronized(GroupManager.publicGroupList) {
            val query = LocalData.readDatabase.query(
                "pg",
                arrayOf(
                    "v",
                    "n",
                    "pt",
                    "lm",
                    "lc"
                ),
                "id= ?",
                arrayOf(id.toString()),
                null,
                null,
                null
            )

            if (query.moveToNext()) {
                group.version = UUID.b(query.getString(query.getColumnIndex("v")))
                group.name = query.getString(query.getColumnIndex("n"))
                group.pictureToken = query.getString(query.getColumnIndex("pt"))
                group.lastMessageId = query.getLong(query.getColumnIndex("lm"))
                group.lastControlId = query.getLong(query.getColumnIndex("lc"))
            }

            query.close()
        }

        return group
    }

    /**
     * Each group is written independently: if serializing one group's filters throws IOException,
     * that group is logged and skipped while the rest are still saved.
     */
    fun saveGroups(groups: ArrayList<PublicGroup>) {
        val iterator: Iterator<*> = groups.iterator()

        while (iterator.hasNext()) {
            val group = iterator.next() as PublicGroup
            val contentValues = ContentValues()
            contentValues.put("id", group.id.toString())
            contentValues.put("v", group.version.toString())
            contentValues.put("n", group.name)
            contentValues.put("d", group.description)
            contentValues.put("pt", group.pictureToken)
            contentValues.put("lm", group.lastMessageId)
            contentValues.put("lc", group.lastControlId)
            contentValues.put("s", group.sort)
            val out = ByteArrayOutputStream()
            var oos: ObjectOutputStream? = null

            try {
                oos = ObjectOutputStream(out)
                oos.writeObject(group.gameFilters)
                oos.flush()
                contentValues.put("t", out.toByteArray())
                // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row with the same
                // id is replaced rather than duplicated.
                LocalData.writeDatabase
                    .insertWithOnConflict("pg", null, contentValues, 5)
            } catch (e: IOException) {
                LogDispatcher.logError(e, "Error while updating public groups")
            } finally {
                StreamCloser.closeQuietly(oos)
            }
        }
    }

    /**
     * Rows come back ordered by s, then by name.
     */
    fun loadGroups(): ArrayList<PublicGroup> {
        val cursor = LocalData.readDatabase.query(
            "pg", COLUMNS,
            null, null, null, null, "s, n"
        )
        val groups = ArrayList<PublicGroup>()

        while (cursor.moveToNext()) {
            val id = UUID.b(cursor.getString(cursor.getColumnIndex("id")))
            val group = PublicGroup(id)
            group.version = UUID.b(cursor.getString(cursor.getColumnIndex("v")))
            group.name = cursor.getString(cursor.getColumnIndex("n"))
            group.description = cursor.getString(cursor.getColumnIndex("d"))
            group.pictureToken = cursor.getString(cursor.getColumnIndex("pt"))
            group.lastMessageId = cursor.getLong(cursor.getColumnIndex("lm"))
            group.lastControlId = cursor.getLong(cursor.getColumnIndex("lc"))
            group.sort = cursor.getLong(cursor.getColumnIndex("s"))
            var ois: ObjectInputStream? = null

            try {
                val blob = cursor.getBlob(cursor.getColumnIndex("t"))
                ois = ObjectInputStream(ByteArrayInputStream(blob))
                // The blob is read back as an array of GameFilter, the type saveGroups wrote with
                // writeObject.
                group.gameFilters = StreamCloser.readChecked(
                    ois,
                    Array<PublicGroup.GameFilter>::class.java
                ) as Array<PublicGroup.GameFilter>?
            } catch (e: IOException) {
                LogDispatcher.logError(e, "LocalData.readPublicGroups error")
                cursor.close()
                return ArrayList()
            } finally {
                StreamCloser.closeQuietly(ois)
            }

            groups.add(group)
        }

        cursor.close()
        return groups
    }

    fun clearGroups() {
        LocalData.writeDatabase.delete("pg", null, null as Array<String?>?)
    }

    /**
     * Stores only lc. The value is passed as a string, and SQLite's INTEGER affinity converts
     * numeric text to an integer.
     */
    fun updateLastChecked(groupId: UUID, lastControlId: Long) {
        val values = ContentValues()
        values.put("lc", lastControlId.toString())
        LocalData.writeDatabase.update(
            "pg",
            values,
            "id=?",
            arrayOf(groupId.toString())
        )
    }

    /**
     * The cached list wins. The database is read only when no cached group has this id.
     */
    fun findGroup(id: UUID): PublicGroup {
        val cachedGroup = findCachedGroup(id)
        return cachedGroup ?: getGroupById(id)
    }

    /**
     * A linear scan that returns the first group whose id equals the given one, or null.
     */
    fun findCachedGroup(id: UUID?): PublicGroup? {
        return GroupManager.publicGroupList
            .firstOrNull { it.id == id }
    }

    /**
     * Same single-column update as updateLastChecked, but for lm.
     */
    fun updateLastModified(groupId: UUID, lastMessageId: Long) {
        val values = ContentValues()
        values.put("lm", java.lang.Long.toString(lastMessageId))
        LocalData.writeDatabase.update(
            "pg",
            values,
            "id=?",
            arrayOf(groupId.toString())
        )
    }

    /**
     * True only when name and picture token are both null or empty and both message ids are 0.
     * Description, version, sort and filters are not checked.
     */
    fun isBlankTemplate(template: PublicGroup): Boolean {
        if (!template.name.isNullOrEmpty()) {
            return false
        } else {
            if (!template.pictureToken.isNullOrEmpty()) {
                return false
            } else if (template.lastMessageId != 0L) {
                return false
            } else {
                return template.lastControlId == 0L
            }
        }
    }
}
