/*
 * Keeps the SKU catalog in memory and moves its storage work onto the SQLiteThread message loop,
 * with results posted back to App.mainHandler. postTask sends a task ordinal and a payload to that
 * loop, and handleMessage dispatches on the ordinal: a read carries a callback for the loaded
 * list, and a write carries the list plus a success action. The queries below read skus and fall
 * back to an empty list, zero, -1, false or null while it is null. The catalog version lives in
 * shared preferences and advances only after a successful write.
 */
package com.belberix.iap

import android.content.Context
import android.content.SharedPreferences
import android.os.Message
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.event.EventObservable
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity
import plato.lib.common.UUID
import unnamed.Sku
import unnamed.SkuStore

object Catalog {

    /**
     * Null until a read or write completes, and again after clearCatalog.
     */
    var skus: List<Sku>? = null
    /**
     * If the SQLiteThread handler is not ready, the task is dropped and no callback ever runs; the
     * message's what is the task ordinal that handleMessage matches.
     */
    fun postTask(task: SQLiteThread.Task, obj: Any?) {
        SQLiteThread.instance.handler?.let {
            it.obtainMessage(task.ordinal, obj)?.sendToTarget()
        }
    }

    //  wrap the catalog-data for a write-request that can be thrown onto
    // a background-message-loop
    data class WriteSkuRequest(val skuList: List<Sku>, val onWriteSuccess: () -> Unit)

    /**
     * Runs on the SQLiteThread loop and returns false for any ordinal other than the two catalog
     * tasks.
     */
    fun handleMessage(m: Message): Boolean {
        return when (m.what) {
            SQLiteThread.Task.WRITE_SKU_LIST.ordinal -> {
                val writeRequest = m.obj as WriteSkuRequest
                // onWriteSuccess is posted only when replaceAll reports success, so a failed write
                // leaves both skus and the stored version unchanged.
                if (SkuStore.replaceAll(writeRequest.skuList)) {
                    App.mainHandler.post {
                        writeRequest.onWriteSuccess()
                    }
                }
                true
            }

            SQLiteThread.Task.READ_SKU_LIST.ordinal -> {
                // The payload must be the List<Sku> callback posted by initCatalogFromLocalData,
                // or the call fails at runtime.
                @Suppress("UNCHECKED_CAST")
                val callback = m.obj as (List<Sku>) -> Unit
                // loadAll runs on the background loop; only the callback moves to the main thread.
                val skuList = SkuStore.loadAll()
                App.mainHandler.post {
                    callback(skuList)
                }
                true
            }

            else -> false
        }
    }

    fun initCatalogFromLocalData() {
        // push the work to the background. When done,
        // returns to the UI-thread and sets skus
        postTask(SQLiteThread.Task.READ_SKU_LIST, { list: List<Sku> ->
            skus = list
        })
    }

    val premiumIds = listOf(414L, 412L, 413L, 415L)

    val extraIds = listOf(504L, 412L, 413L, 505L)

    fun clearCatalog() {
        skus = null
        // After this, catalogVersion reads the same "0-0" value it returns when no version has
        // been saved.
        resetVersion()
    }

    fun resetVersion() {
        saveVersion(UUID.b("0-0"))
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Catalog: \n")
        skus?.forEach { sku ->
            sb.append(sku.toString() + " \n")
        }
        return sb.toString()
    }

    /**
     * Entries hidden from the shop are dropped here, unlike in countSkusForGame.
     */
    fun getSkusForGame(gameId: String): List<Sku> {
        skus?.filter { sku ->
            return@filter sku.gameId == gameId
        }?.filter {
            !it.isHiddenFromShop
        }.let {
            return it ?: emptyList()
        }
    }

    /**
     * Returns the first SKU with this id, or null when the catalog is not loaded or has no such id.
     */
    fun findSkuById(id: Long): Sku? = skus?.firstOrNull { sku -> sku.sku == id }

    /**
     * Returns the category of the first entry with this id, or UNDEFINED's id when none matches or
     * the catalog is not loaded.
     */
    fun getCategoryOf(id: Long): Long {
        skus?.let { list ->
            list.forEach { sku ->
                if (sku.sku == id) {
                    return sku.category
                }
            }
        }
        return SKUCategory.UNDEFINED.id
    }

    /**
     * Maps a store product id to the catalog id through androidRelationId, giving -1 when there is
     * no match.
     */
    fun getIdForStoreSku(storeSKU: String): Long {
        skus?.forEach { sku ->
            if (sku.androidRelationId == storeSKU) {
                return sku.sku
            }
        }
        return -1
    }

    val prefs: SharedPreferences
        get() = App.context.getSharedPreferences(
            "CatalogSharedPreference",
            Context.MODE_PRIVATE
        )

    /**
     * A missing preference falls back to "0-0", the value resetVersion writes.
     */
    val catalogVersion: UUID
        get() {
            val pref =
                prefs.getString("CatalogVersionPref", "0-0")
            return UUID.b(pref ?: "0-0")
        }

    fun reportVersion() {
        NetworkUtils.instance.fetchCatalog(catalogVersion)
    }

    fun countSkusForGame(gameId: String): Int {
        skus?.let { list ->
            return list.count { sku -> return@count sku.gameId == gameId }
        }
        return 0
    }

    fun containsSku(sku: String): Boolean {
        skus?.let { list ->
            return list.any { skuObj -> skuObj.androidRelationId == sku }
        }
        return false
    }

    fun countSkusInCategories(categories: List<Long>): Int {
        skus?.let { list ->
            return list.count { sku -> return@count categories.contains(sku.category) }
        }
        return 0
    }

    fun countSkusInCategory(category: Long): Int {
        return countSkusInCategories(listOf(category))
    }

    val coinSkusForApp: List<Sku>
        get() = filterByPackage(getSkusByCategory(SKUCategory.COIN))


    fun getSkusByCategory(category: SKUCategory): List<Sku> {
        skus?.let { list ->
            return list.filter { sku ->
                return@filter sku.category == category.id
            }
        }
        return emptyList()
    }

    /**
     * Returns an empty list, not the input, when activityRef holds no activity or it has no
     * package name.
     */
    fun filterByPackage(skus: Iterable<Sku>): List<Sku> {
        (App.activityRef.get() as MainActivity?)?.let { act ->
            act.packageName?.let { projectPackage ->
                return skus.filter { sku ->
                    // keeps the skus whose id prefix up to the last '.' equals the app package
                    val start = sku.androidRelationId.lastIndexOf(".")
                    // For example, "com.example.app.coins" cuts at the last '.' to
                    // "com.example.app"; an id with no '.' becomes "" and is dropped, so blank ids
                    // never pass here.
                    return@filter sku.androidRelationId
                        .substring(0, if (start < 0) 0 else start) == projectPackage
                }
            }
        }
        return emptyList()
    }

    /**
     * A catalog entry without store relations (bought with coins) belongs to every package; one
     * with a store id belongs to the package its prefix up to the last '.' names.
     */
    fun isRelatedToPackage(androidRelations: String, packageName: String): Boolean {
        val start = androidRelations.lastIndexOf(".")
        // An empty string returns true before substring runs; a non-empty id with no '.' gives ""
        // and matches only an empty packageName.
        return androidRelations.isEmpty() || androidRelations.substring(0, if (start < 0) 0 else start) == packageName
    }

    val skuStrings: List<String>
        get() {
            val list = mutableListOf<String>()
            // Blank store ids are skipped, so coin-only entries add nothing to this list.
            skus?.filter { sku -> return@filter !sku.androidRelationId.isBlank() }
                ?.forEach { sku ->
                    list.add(sku.androidRelationId)
                }
            return list
        }

    /**
     * Gives the first UNLIMITED_LEVELS entry for this package whose id is 414 or 415, in catalog
     * order, or null.
     */
    fun findUnlimitedLevelSku(): Sku? {
        val filtered =
            getSkusByCategory(SKUCategory.UNLIMITED_LEVELS)
        val unlimitedIds = listOf(414L, 415L)

        filterByPackage(filtered).firstOrNull { sku ->
            val nnnn = unlimitedIds.contains(sku.sku)
            return@firstOrNull nnnn
        }.let {
            return it
        }
    }

    /**
     * Gives the first UTILITY entry for this package whose id is 504 or 505, or null.
     */
    fun findUtilitySku(): Sku? {
        val filtered = getSkusByCategory(SKUCategory.UTILITY)
        val utilityIds = listOf(504L, 505L)

        return filterByPackage(filtered).find { sku ->
            return@find utilityIds.contains(sku.sku)
        }
    }

    fun getSkusFiltered(includeUnavailable: Boolean = false): List<Sku> {
        // Entries with price 0 are always excluded; hidden entries are kept only when
        // includeUnavailable is true.
        skus?.filter { sku -> return@filter sku.price != 0L }?.filter { sku ->
            return@filter includeUnavailable || !sku.isHiddenFromShop
        }.let {
            return it ?: emptyList()
        }
    }

    fun updateCatalogInDatabase(version: UUID, parsedItems: List<Sku>) {
        postTask(
            SQLiteThread.Task.WRITE_SKU_LIST,
            WriteSkuRequest(parsedItems) {
                // These run in order on the main thread, so the new version and list are in place
                // before CATALOG_UPDATED reaches listeners.
                saveVersion(version)
                skus = parsedItems
                EventObservable.fireEvent(EventObservable.Event.CATALOG_UPDATED)
            })
    }

    fun saveVersion(version: UUID) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("CatalogVersionPref", version.toString()).apply()
    }

    /**
     * Rejects a purchase only when its id starts with pkgName, pkgName is the one package named
     * below, and the rest starts with "dev.", "mena." or "stage."; for example, that package
     * followed by ".stage.coins" gives type "stage.coins" and returns false.
     */
    fun isPurchaseValid(purchaseSku: String?, pkgName: String): Boolean {
        if (purchaseSku == null) {
            return true
        }
        if (listOf(
                "android.test.purchased",
                "android.test.canceled",
                "android.test.item_unavailable"
            ).contains(purchaseSku)
        ) {
            return true
        }
        if (purchaseSku.startsWith(pkgName)) {
            return when (pkgName) {
                "com.plato.android" -> {
                    // skip the package name and the '.' that follows it
                    val type = purchaseSku.substring(minOf(pkgName.length + 1, purchaseSku.length))
                    !(type.startsWith("dev.") || type.startsWith("mena.") || type.startsWith("stage."))
                }

                else -> true
            }
        }
        return true
    }
}
