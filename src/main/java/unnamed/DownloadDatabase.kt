/*
 * Keeps a single SQLite table of download records, keyed by revision, and removes the local files
 * that belong to them. The nested helper creates or migrates the schema. The object's init opens
 * one read handle and one write handle through that helper. Queries turn each cursor row into a
 * DownloadRecord with rowToDownload. Bulk deletes first read the matching game rows so the
 * GameDownloaderTask file cleanup can run for each revision, and only then drop the rows by type.
 * Every database call goes through a nullable handle, so a missing handle counts as zero rows or a
 * failed insert instead of throwing.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.belberix.App
import com.belberix.download.DownloadType
import com.belberix.download.DownloadWorker
import com.belberix.download.GameDownloaderTask
import com.belberix.utils.DeveloperTools
import java.io.File

object DownloadDatabase {
    /**
     * Schema version 12: a fresh install runs createTable and then addTypeColumn, so new and
     * upgraded databases end with the same columns.
     */
    class DownloadDbHelper : SQLiteOpenHelper(App.context, "downloader", null, 12) {
        fun createTable(db: SQLiteDatabase?) {
            db?.execSQL("CREATE TABLE IF NOT EXISTS downloads( revision TEXT PRIMARY KEY, url TEXT, eTag TEXT, dateRequest Long, filePath TEXT, status INTEGER, size INTEGER)")
        }

        fun addTypeColumn(db: SQLiteDatabase?) {
            db?.execSQL("ALTER TABLE downloads ADD type INTEGER")
        }

        override fun onCreate(db: SQLiteDatabase?) {
            createTable(db)
            addTypeColumn(db)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            // Only older databases lack the type column; SQLite rejects ALTER TABLE ADD for a
            // column that already exists.
            if (oldVersion < 12) {
                addTypeColumn(db)
            }
        }
    }

    /**
     * Set by reopenDatabases; every use goes through ?. so calls made while these are null do
     * nothing.
     */
    private var writableDb: SQLiteDatabase? = null
    private var readableDb: SQLiteDatabase? = null
    private var helper : DownloadDbHelper? = null

    /**
     * Indexes follow the projection order used by findDownload and getAllGameDownloads: 0 url, 1
     * eTag, 2 revision, 3 dateRequest, 4 filePath, 5 status, 6 size, 7 type. Changing either
     * projection means changing these indexes.
     */
    fun rowToDownload(cursor: Cursor): DownloadRecord {
        return DownloadRecord(
            cursor.getString(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getString(4),
            cursor.getInt(5),
            cursor.getLong(6),
            cursor.getInt(7)
        )
    }

    fun updateDownload(record : DownloadRecord) {
        val contentValues = ContentValues()

        contentValues.put("url", record.url)
        contentValues.put("eTag", record.eTag)
        contentValues.put("revision", record.revision)
        contentValues.put("dateRequest", record.dateRequest)
        contentValues.put("filePath", record.filePath)
        contentValues.put("status", record.status)
        contentValues.put("size", record.size)
        contentValues.put("type", record.type)

        val whereClause = "revision = ?"
        val whereArgs = arrayOf(record.revision)
        // A null handle also yields 0 and is logged the same way; update never inserts, so the
        // record must already exist.
        val rowsAffected = writableDb?.update("downloads", contentValues, whereClause, whereArgs) ?: 0
        if (rowsAffected == 0)
            AppLogger.logError("Error updating row for revision: ${record.revision}")
    }

    fun findDownload(revision: String): DownloadRecord? {
        val cursor = readableDb?.query(
            "downloads",
            arrayOf("url", "eTag", "revision", "dateRequest", "filePath", "status", "size", "type"),
            "revision = ?",
            arrayOf(revision),
            null,
            null,
            null
        )

        cursor?.use {
            // Revision is the primary key, so at most one row matches; the cursor is closed by use
            // on both paths.
            if (cursor.moveToNext()) {
                val downloadRecord = rowToDownload(cursor)
                return downloadRecord
            }
        }
        return null
    }

    fun deleteGameDownloads() {
        // Rows are read before deleteByType removes them, because their revisions are needed to
        // find the local game files.
        val games = getAllGameDownloads()
        for (game in games) {
            DeveloperTools.instance.logConsoleMessage("Deleting game. partial download, expansion and db record: ${game.revision}.")
            GameDownloaderTask.deleteLocalGame(game.revision)
            GameDownloaderTask.deleteLocalContents(game.revision)
        }
        // Type is stored as the DownloadType ordinal, so reordering that enum changes which rows
        // match.
        deleteByType(DownloadType.GAME.ordinal)
    }

    fun getAllGameDownloads(): List<DownloadRecord> {
        val cursor = readableDb?.query(
            "downloads",
            arrayOf("url", "eTag", "revision", "dateRequest", "filePath", "status", "size", "type"),
            "type=?",
            arrayOf(DownloadType.GAME.ordinal.toString()),
            null,
            null,
            null
        )
        val results = ArrayList<DownloadRecord>()
        cursor?.use {
            while (cursor.moveToNext()) {
                results.add(rowToDownload(cursor))
            }
        }
        return results
    }

    fun deleteAssets() {
        val assetsParent = File(DownloadWorker.getAssetsPath())
        if (assetsParent.isDirectory) {
            val assetsDeleted = assetsParent.deleteRecursively()
            if (assetsDeleted) {
                DeveloperTools.instance.logConsoleMessage("assets deleted completely: ${assetsParent.canonicalPath}<br>")
            } else if (!assetsDeleted) {
                DeveloperTools.instance.logConsoleMessage("assets not deleted completely. Partial delete in place. Delete again: ${assetsParent.canonicalPath}<br>")
            }
        } else {
            DeveloperTools.instance.logConsoleMessage("Assets folder is not directory ?? ${assetsParent.canonicalPath}<br>")
        }
        // The ASSET rows are dropped even when the folder delete was partial or the path was not a
        // directory.
        deleteByType(DownloadType.ASSET.ordinal)
    }

    /**
     * Deletes the file representing the DownloadRecord, as well as the DownloadRecord itself.
     */
    fun deleteByRevision(revision: String) {
        GameDownloaderTask.deleteLocalGame(revision)
        GameDownloaderTask.deleteLocalContents(revision)
        deleteDownload(revision)
    }

    fun insertDownload(record: DownloadRecord) {
        val contentValues = ContentValues()
        contentValues.put("revision", record.revision)
        contentValues.put("url", record.url)
        contentValues.put("eTag", record.eTag)
        contentValues.put("dateRequest", record.dateRequest)
        contentValues.put("filePath", record.filePath)
        contentValues.put("status", record.status)
        contentValues.put("size", record.size)
        contentValues.put("type", record.type)

        // insert returns -1 on failure, for example when the revision already exists and breaks
        // the primary key; use updateDownload for existing rows.
        val rowId = writableDb?.insert("downloads", null, contentValues) ?: -1
        if (rowId == -1L) {
            AppLogger.logError("Error inserting row for revision: ${record.revision}")
        }
    }

    fun deleteDownload(revision: String) {
        val whereClause = "revision = ?"
        val whereArgs = arrayOf(revision)
        val rowsAffected = writableDb?.delete("downloads", whereClause, whereArgs) ?: 0
        if (rowsAffected == 0)
            AppLogger.logError("Error deleting row for revision $revision")
    }

    fun deleteByType(type: Int) {
        val whereClause = "type=?"
        val whereArgs = arrayOf(type.toString())
        // Unlike deleteDownload, removing zero rows is not logged.
        writableDb?.delete("downloads", whereClause, whereArgs)
    }

    fun reopenDatabases() {
        // Each call makes a new helper, then closes each old handle before replacing it.
        helper = DownloadDbHelper()
        readableDb?.close()
        readableDb = helper?.readableDatabase
        writableDb?.close()
        writableDb = helper?.writableDatabase
    }

    init {
        // Runs once, on first access to the object.
        reopenDatabases()
    }
}
