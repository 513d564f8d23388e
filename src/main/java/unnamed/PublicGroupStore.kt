/*
 * Stores public group table entries in the SQLite table pgt, one row per pSession id, through
 * LocalData's read and write databases. insert flattens a PublicGroupTable into columns, storing
 * status as an enum ordinal, the two flags as integers and the seated players as a binary blob.
 * fromCursor reverses that mapping and backs both finders, and createTable must have run before
 * any other call touches pgt.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.text.TextUtils
import com.belberix.LocalData
import com.belberix.messages.Message
import plato.lib.common.UUID
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.LinkedList

object  PublicGroupStore{

    /**
     * Projection for both finders; it omits id and must list every column fromCursor reads,
     * because getColumnIndex returns -1 for a column not in the cursor.
     */
    @JvmField
    val columns = arrayOf(
            "puid",
            "psid",
            "sl",
            "ti",
            "sts",
            "prid",
            "prn",
            "gid",
            "pv",
            "mg",
            "mt",
            "sp",
            "s"
    )

    fun createTable(db: SQLiteDatabase) {
        // psid is the primary key, so a second row for the same session replaces the first under
        // the conflict rule insert uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS pgt ("
                + "id INTEGER NOT NULL, "
                + "puid TEXT NOT NULL, " // public group unique id
                + "psid TEXT PRIMARY KEY, " // pSession id
                + "sl INTEGER, " // sl - sets limit
                + "ti INTEGER, " // table info, updatedAt
                + "sts INTEGER,"
                + "prid TEXT, "  // private group unique id
                + "prn TEXT, " // private group name
                + "gid TEXT, " // gameTypeId
                + "pv INTEGER, " // pv - TableLevel
                + "mg INTEGER, " // locked state
                + "mt INTEGER, " // hidden state
                + "sp BLOB, " // seated players
                + "s TEXT" + ")") // serialized settings
    }

    fun deleteByPublicGroup(publicGroupId: UUID) {
        // Removes only the group's rows whose lock flag mg is 0, so locked rows survive.
        LocalData.writeDatabase.delete("pgt", "puid = ? AND mg = 0", arrayOf(publicGroupId.toString()))
    }

    fun findBySessionId(pSessionId: UUID): PublicGroupTable? {
        val cc: Cursor = LocalData.readDatabase.query("pgt", columns,
                "psid = ?", arrayOf(pSessionId.toString()), null, null, null)

        var table: PublicGroupTable? = null;
        // At most one row can match because psid is the primary key; with none, the result stays
        // null.
        if (cc.moveToNext()) {
            table = fromCursor(cc)
        }
        cc.close()
        return table
    }

    /**
     * Returns an empty list when nothing matches, and since no ordering is requested, row order is
     * left to SQLite.
     */
    fun findByPublicGroup(publicGroupId: UUID): MutableList<PublicGroupTable> {
        val cc: Cursor = LocalData.readDatabase.query("pgt", columns,
                "puid = ?", arrayOf(publicGroupId.toString()), null, null, null)
        val result: MutableList<PublicGroupTable> = LinkedList()

        while (cc.moveToNext()) {
            result.add(fromCursor(cc))
        }
        cc.close()
        return result
    }

    fun deleteBySessionId(pSessionId: UUID) {
        LocalData.writeDatabase
                .delete("pgt", "psid = ?", arrayOf(pSessionId.toString()))

    }

    fun insert(publicGroupTable: PublicGroupTable) {
        val cv = ContentValues()
        // Every row gets id 0; rows are told apart by psid.
        cv.put("id", 0)// i - id
        cv.put("puid", publicGroupTable.publicGroupId.toString())// puid public group unique id
        cv.put("psid", publicGroupTable.pSessionId.toString())// psid pSession id
        cv.put("sl", publicGroupTable.maxPlayers)// sl - sets limit
        cv.put("ti", publicGroupTable.updatedAt)// ti - table info
        // Read back by position in Message.Status.values(), so reordering that enum changes the
        // meaning of stored rows.
        cv.put("sts", publicGroupTable.status.ordinal)// sts - status
        cv.put("prid", publicGroupTable.privateGroupId.toString())// prid private group unique id
        cv.put("prn", publicGroupTable.privateGroupName)// prn private group name
        cv.put("gid", publicGroupTable.gameTypeId)// gid - gameTypeId
        cv.put("pv", publicGroupTable.tableLevel)// pv - TableLevel
        // Booleans are stored as 1 or 0, which fromCursor turns back into flags with > 0.
        cv.put("mg", publicGroupTable.isLocked)
        cv.put("mt", publicGroupTable.isHidden)
        cv.put("sp", serializePlayers(publicGroupTable.seatedPlayers))// sp - seated players
        cv.put("s", publicGroupTable.settings)// serialized settings
        try {
            // An existing row with the same psid is replaced; a disk I/O failure is logged and the
            // row is not written, while other exceptions reach the caller.
            LocalData.writeDatabase.insertWithOnConflict("pgt", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (ex: SQLiteDiskIOException) {
            LogDispatcher.logError(ex, "SQLiteDiskIOException error")
        }
    }

    fun fromCursor(cc: Cursor): PublicGroupTable {
        // Arguments follow the constructor's order, not the column order: puid, prid, prn, psid,
        // sl, sts, sp, s, gid, pv, ti.
        val pgtp = PublicGroupTable(
                UUID.fromString(cc.getString(cc.getColumnIndex("puid"))),
                UUID.fromString(cc.getString(cc.getColumnIndex("prid"))),
                cc.getString(cc.getColumnIndex("prn")),
                UUID.fromString(cc.getString(cc.getColumnIndex("psid"))),
                cc.getInt(cc.getColumnIndex("sl")),
                Message.Status.values()[cc.getInt(cc.getColumnIndex("sts"))],
                deserializePlayers(cc.getBlob(cc.getColumnIndex("sp"))),
                cc.getString(cc.getColumnIndex("s")),
                cc.getString(cc.getColumnIndex("gid")),
                cc.getInt(cc.getColumnIndex("pv")),
                cc.getLong(cc.getColumnIndex("ti")))
        pgtp.isLocked = cc.getInt(cc.getColumnIndex("mg")) > 0
        pgtp.isHidden = cc.getInt(cc.getColumnIndex("mt")) > 0
        return pgtp
    }

    /**
     * Writes the player count as an int, then each player's platoId and nickname as UTF strings,
     * with an empty string for a null nickname; two players give a count of 2 followed by four
     * strings. On IOException the failure is logged and the bytes written so far are returned.
     */
    fun serializePlayers(units: Array<UserProfile>): ByteArray {
        val out = ByteArrayOutputStream()
        var ous: ObjectOutputStream? = null
        try {
            ous = ObjectOutputStream(out)
            ous.writeInt(units.size)
            run {
                for (io in units) {
                    ous.writeUTF(io.platoId)
                    if (io.nickname != null) {
                        ous.writeUTF(io.nickname)
                    } else {
                        ous.writeUTF("")
                    }
                }
            }
            ous.flush()
        } catch (ex: IOException) {
            LogDispatcher.logError(ex, "Error during цкшештп user profiles to database")
        }

        return out.toByteArray()
    }

    /**
     * Mirrors serializePlayers by reading the count and then that many platoId and nickname pairs;
     * an empty nickname comes back as null, so null and "" both round-trip to null.
     */
    fun deserializePlayers(data: ByteArray): Array<UserProfile> {
        var ins: ObjectInputStream? = null
        return try {
            ins = ObjectInputStream(ByteArrayInputStream(data))
            val count = ins.readInt()
            val result =  arrayOfNulls<UserProfile>(count)
            run {
                var i = 0
                while (i < count) {
                    val puid = UserProfile()

                    puid.platoId = ins.readUTF()
                    puid.nickname = ins.readUTF()

                    if (TextUtils.isEmpty(puid.nickname)) {
                        puid.nickname = null
                    }

                    result[i] = puid
                    i++
                }
            }
            result.filterNotNull().toTypedArray()
        } catch (ex: IOException) {
            LogDispatcher.logError(ex, "Error during reading user profiles for public table")
            arrayOf()
        } finally {
            StreamCloser.closeQuietly(ins)
        }
    }
}
