/*
 * Keeps the catalogue of Sku records in a local SQLite table named sku, where each of the columns
 * a to t holds one Sku property. createTable must run before use. replaceAll swaps the whole table
 * inside one transaction by calling insert for each item, and loadAll rebuilds Sku objects from
 * every row. insert and loadAll must agree on column letters and types, so adding a property means
 * changing createTable, insert, loadAll and the Sku constructor call together.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.belberix.LocalData

import org.json.JSONObject

object SkuStore {

    /**
     * IF NOT EXISTS makes repeated calls a no-op; an existing table keeps its old columns, so
     * schema changes need dropTable first.
     */
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sku (" +
                "a TEXT PRIMARY KEY, " +
                "b INTEGER, " +
                "c TEXT NOT NULL, " +
                "d TEXT NOT NULL, " +
                "e TEXT NOT NULL, " +
                "f INTEGER, " +
                "g TEXT NOT NULL, " +
                "h TEXT NOT NULL, " +
                "i INTEGER, " +
                "j INTEGER, " +
                "k TEXT NOT NULL, " +
                "l TEXT NOT NULL, " +
                "m TEXT NOT NULL, " +
                "n TEXT NOT NULL, " +
                "o TEXT NOT NULL, " +
                "p TEXT NOT NULL, " +
                "q TEXT NOT NULL, " +
                "r TEXT NOT NULL, " +
                "s TEXT NOT NULL, " +
                "t INTEGER)")
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS sku")
    }

    /**
     * Returns true when the delete and every insert finish. On any exception it logs the error and
     * returns false, and because setTransactionSuccessful was never reached, endTransaction rolls
     * the changes back. An empty list simply clears the table.
     */
    fun replaceAll(skuList: List<Sku>): Boolean {
        val tx = LocalData.writeDatabase
        tx.beginTransaction()
        try {
            tx.delete("sku", null, null)
            // Each row is written by insert through LocalData.writeDatabase, the same accessor
            // that tx came from.
            for (i in skuList) {
                insert(i)
            }

            tx.setTransactionSuccessful()
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Exception during Catalog SQLite write")
            return false
        } finally {
            tx.endTransaction()
        }
        return true
    }

    /**
     * With CONFLICT_REPLACE, a second Sku with the same key a (sku.sku) overwrites the earlier row
     * instead of failing.
     */
    fun insert(sku: Sku) {
        val values = ContentValues()
        values.put("a", sku.sku)
        values.put("b", sku.category)
        values.put("c", sku.title)
        values.put("d", sku.description)
        values.put("e", sku.androidRelationId)
        values.put("f", sku.price)
        values.put("g", sku.gameId)
        // Translations are stored as JSON text and decoded by Sku.parseTranslations in loadAll.
        values.put("h", JSONObject(sku.translations).toString())
        // The boolean is stored as 1 or 0; loadAll treats only 1 as true.
        values.put("i", if (sku.isHiddenFromShop) 1 else 0)
        values.put("j", sku.order)
        values.put("k", sku.itemImageToken)
        values.put("l", sku.previewImageToken)
        values.put("m", sku.userEffectImageToken)
        values.put("n", sku.chatBubbleAsset)
        values.put("o", sku.chatBubbleTextColor)
        values.put("p", sku.chatBubbleLinkColor)
        values.put("q", sku.chatBubbleTimestampColor)
        values.put("r", sku.chatBubbleStatusColor)
        values.put("s", sku.bannerAsset)
        values.put("t", sku.skuId)

        LocalData.writeDatabase.insertWithOnConflict("sku", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Rows come back in no specified order because the query sets no orderBy; an empty table gives
     * an empty list.
     */
    fun loadAll(): List<Sku> {
        val cur = LocalData.readDatabase.query("sku", null, null, null, null, null, null, null)
        val listToReturn = ArrayList<Sku>()
        while (cur.moveToNext()) {
            val sku = cur.getLong(cur.getColumnIndex("a"))
            val category = cur.getLong(cur.getColumnIndex("b"))
            val title = cur.getString(cur.getColumnIndex("c"))
            val description = cur.getString(cur.getColumnIndex("d"))
            val androidRelationId = cur.getString(cur.getColumnIndex("e"))
            val price = cur.getLong(cur.getColumnIndex("f"))
            val gameId = cur.getString(cur.getColumnIndex("g"))
            val translations = Sku.parseTranslations(JSONObject(cur.getString(cur.getColumnIndex("h"))))
            val isHiddenFromShop = cur.getInt(cur.getColumnIndex("i")) == 1
            val order = cur.getLong(cur.getColumnIndex("j"))
            val itemImageToken = cur.getString(cur.getColumnIndex("k"))
            val previewImageToken = cur.getString(cur.getColumnIndex("l"))
            val userEffectImageToken = cur.getString(cur.getColumnIndex("m"))
            val chatBubbleAsset = cur.getString(cur.getColumnIndex("n"))
            val chatBubbleTextColor = cur.getString(cur.getColumnIndex("o"))
            val chatBubbleLinkColor = cur.getString(cur.getColumnIndex("p"))
            val chatBubbleTimestampColor = cur.getString(cur.getColumnIndex("q"))
            val chatBubbleStatusColor = cur.getString(cur.getColumnIndex("r"))
            val bannerAsset = cur.getString(cur.getColumnIndex("s"))
            val skuId = cur.getLong(cur.getColumnIndex("t"))
            // Arguments follow the Sku constructor's positional order, which matches the column
            // letters a to t.
            val sku1 = Sku(sku, category, title, description, androidRelationId, price, gameId, translations,
                    isHiddenFromShop, order, itemImageToken, previewImageToken, userEffectImageToken,
                    chatBubbleAsset, chatBubbleTextColor, chatBubbleLinkColor, chatBubbleTimestampColor, chatBubbleStatusColor,
                    bannerAsset, skuId)
            listToReturn.add(sku1)
        }
        cur.close()
        return listToReturn
    }

}
