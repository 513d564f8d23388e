/*
 * Keeps an in-memory list of the user's purchased shop items, a coin balance and an inventory
 * version string in shared preferences. requestInventory sends the stored version to the network.
 * An update goes through handleInventoryUpdate into saveInventoryItemsInDatabase, which replaces
 * every ShopItem row on the Realm thread. In the second task lambda, items not yet held are picked
 * out first; then onSaved saves the version and reloads the list, and analytics are logged for
 * those items. All queries such as isEquipped and canEquip read only the in-memory list, joined
 * with Catalog.
 */
package com.belberix.iap

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
import com.belberix.event.EventObservable
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.utils.PopupUtils
import plato.lib.common.UUID
import unnamed.Analytics
import unnamed.CoinsBalanceChange
import unnamed.LogDispatcher
import unnamed.ShopItem
import unnamed.Sku
import unnamed.TimeRange
import unnamed.TimestampedMessage
import unnamed.VersionedItemsEvent
import io.realm.Realm

object Inventory {
    /**
     * Returns the object itself, so Inventory.instance and Inventory reach the same state.
     */
    val instance: Inventory get() = this


    /**
     * Holds cloned ShopItem rows. reloadFromDatabase replaces them all and reset clears them.
     */
    private val items: ArrayList<ShopItem> = arrayListOf()

    /**
     * Matches sku and purchase time together, so a second purchase of the same sku counts as a
     * different item.
     */
    fun containsItem(skuId: Long, purchaseTime: Long): Boolean = findItem(skuId, purchaseTime) != null

    /**
     * Fetched anew on each access; only the inventory version is stored here.
     */
    private val prefs: SharedPreferences
        get() = App.context.getSharedPreferences("InventorySharedPreference", Context.MODE_PRIVATE)

    fun refreshNetwork() {
        NetworkUtils.instance.fetchWallet()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Operations with inventory content
    ////////////////////////////////////////////////////////////////////////////////////////////////

    class ItemIdComparator : Comparator<ShopItem> {
        /**
         * Orders by skuId only. Items sharing a sku compare equal and keep their list order, since
         * sortedWith is stable.
         */
        override fun compare(o1: ShopItem, o2: ShopItem): Int {
            return compareValues(o1!!.skuId, o2!!.skuId)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Operations with entire inventory
    ////////////////////////////////////////////////////////////////////////////////////////////////


    fun hasActiveItem(): Boolean {
        // A sku missing from Catalog counts as not active.
        return items.any { it -> Catalog.findSkuById(it.skuId)?.isInCatalog == true }
    }

    /**
     * Compares the Catalog category against id 5 from SKUCategory.
     */
    fun hasUnlimitedLevels() =
        items.any { it -> Catalog.getCategoryOf(it.skuId) == SKUCategory.UNLIMITED_LEVELS.id }


    fun isEquipped(skuId: Long) = items.any { it -> it.skuId == skuId && it.equipped }

    /**
     * With several items of one sku, returns the first one that is not equipped.
     */
    fun findUnequippedItem(skuId: Long): ShopItem? = items.firstOrNull { it -> it.skuId == skuId && !it.equipped }

    override fun toString(): String {
        val sb = StringBuilder("Inventory:\n")
        for (i in items.sortedWith(ItemIdComparator())){
            val name: String?  = Catalog.findSkuById(i.skuId)?.title
             sb.append(i.toString() + ", title: " + name + " \n")
        }
        return sb.toString()
    }

    fun countItems(skuId: Long) = items.count { it.skuId == skuId }

    /**
     * Owned items whose sku Catalog does not know are dropped before filtering. distinct removes
     * Sku entries equal to an earlier one, as when two owned items share a sku.
     */
    fun getCatalogItemsByCategories(categories: List<Long>) : List<Sku> {
        val localIAPs: ArrayList<Sku> =  arrayListOf()
        items.forEach{ it ->
            val item = Catalog.findSkuById(it.skuId)
            if(item != null)
                localIAPs.add(item)
        }
        return localIAPs.filter { it -> categories.contains(it.category) }.distinct()
    }

    fun getItemsInCategory(categoryId: Long): List<Sku> {
        return getCatalogItemsByCategories(listOf(categoryId))
    }

    /**
     * Returns null when the category holds no equipped item or the user owns nothing in it.
     */
    fun findEquippedInCategory(categoryId: Long): ShopItem? {
        val shopItems = arrayListOf<ShopItem>()
        items.forEach { it ->
            val sku = Catalog.findSkuById(it.skuId)
            if(sku != null && sku.category == categoryId) shopItems?.add(it)
        }
        return shopItems.firstOrNull { it -> it.equipped }
    }

    fun findEquippedItem(skuId: Long): ShopItem? = items.find { it -> it.skuId == skuId && it.equipped }

    fun isCategoryEquipped(categoryId: Long): Boolean {
        return items.any {it -> it.equipped && Catalog.findSkuById(it.skuId)?.category == categoryId}
    }

    /**
     * refresh moves the Realm to its latest committed state, so rows written on the Realm thread
     * are seen. Rows are cloned because the Realm is closed when use ends.
     */
    fun reloadFromDatabase() {
        RealmData.openRealm().use {
            it.refresh()
            val entireInventory = it.where(ShopItem::class.java).findAll()
            items.clear()
            entireInventory.forEach { shopItem -> items.add(shopItem.clone()) }

        }
    }

    ///////////////////  Inventory version  ////////////////////////////////

    fun getVersion(): UUID {
        // With no saved value this returns version "0-0", the same value that reset writes.
        return UUID.fromString(prefs.getString("InventoryVersionPref", "0-0") ?: "0-0")
    }

    private fun saveVersion(version: UUID) {
        prefs.edit().putString("InventoryVersionPref", version.toString()).apply()
    }

    /**
     * Only the memory list and the version are cleared; the Realm rows stay, so a later
     * reloadFromDatabase brings the items back.
     */
    fun reset() {
        items.clear()
        saveVersion(UUID.fromString("0-0"))
    }

    ///////////////////////////////////////////////////////////////////////

    private var coinsBalance: Long  = 0

    /**
     * The new balance comes from event.startTime. For example, 100 followed by 250 dispatches
     * CoinsBalanceChange(100, 250).
     */
    fun onBalanceUpdated(event: TimeRange) {
        val oldBalance = coinsBalance
        coinsBalance = event.startTime
        EventObservable.dispatchEvent(EventObservable.Event.COINS_BALANCE_UPDATED,
                CoinsBalanceChange(oldBalance, coinsBalance))
    }

    fun getCoinsBalance(): Long  {
        return coinsBalance
    }

    /**
     * Unlike getCatalogItemsByCategories, duplicates are kept, so two items of one sku give that
     * id twice.
     */
    fun getSkuIdsForGame(gameId: String): LongArray {
        val localIAPs: ArrayList<Sku> =  arrayListOf()
        items.forEach{ it ->
            val item = Catalog.findSkuById(it.skuId)
            if(item != null)
                localIAPs.add(item)
        }
        val items = localIAPs.filter { it -> gameId == it.gameId }.map { it -> it.skuId }
        return items.toLongArray()
    }

    fun findItem(skuId: Long, purchaseTime: Long) = items.find { it -> it.skuId == skuId && it.purchaseTime == purchaseTime }

    /**
     * The checks run in order, and an equipped sku also makes its category equipped, so
     * HAVE_ONE_OF_THESE_ALREADY_EQUIPPED must come first. A sku unknown to Catalog skips every
     * check and gets YES. For example, an UNLIMITED_LEVELS sku with nothing of its category
     * equipped gives EQUIPPING_BY_SERVER.
     */
    fun canEquip(skuId: Long): EquipRequestResult {
        Catalog.findSkuById(skuId)?.let { it ->

            if (Inventory.isEquipped(skuId)) {
                return EquipRequestResult.HAVE_ONE_OF_THESE_ALREADY_EQUIPPED
            }

            if (Inventory.isCategoryEquipped(it.category)) {
                return EquipRequestResult.NEEDS_UNEQUIP_FIRST
            }

            if (SKUCategory.findById(it.category).isEquippingByServer()) {
                return EquipRequestResult.EQUIPPING_BY_SERVER
            }
        }

        return EquipRequestResult.YES
    }


    /**
     * onFinished is called on all three listener paths. On an update it runs after the list has
     * been reloaded.
     */
    fun requestInventory(isPurchaseCompleted:Boolean = false, onFinished:(()->Unit)? = null) {
        NetworkUtils.instance.fetchInventory(Inventory.getVersion(), object:NetworkUtils.InventoryListener {
            override fun onInventory(inventory: VersionedItemsEvent) {
                handleInventoryUpdate(inventory, {
                    // hasUnlimitedLevels runs after handleInventoryUpdate has reloaded the list,
                    // so a just-bought item is already counted.
                    if(isPurchaseCompleted && hasUnlimitedLevels())
                        PopupUtils.showUnlimitedLevelsPurchasedDialog(App.activityRef.get())
                    onFinished?.invoke()
                })
            }

            override fun onEmpty() {
                reloadFromDatabase()
                onFinished?.invoke()
            }

            override fun onError(reason: String?) {
                val error = "User ${App.me.id} had requestInventory() error. Description: $reason"
                LogDispatcher.logWarning(error, "error")
                onFinished?.invoke()
            }
        })


    }

    /**
     * The version is saved only once the items are stored, then the list is reloaded, then user
     * effects are requested, then onFinished runs.
     */
    fun handleInventoryUpdate(inventory: VersionedItemsEvent, onFinished: (() -> Unit)? = null) {
        saveInventoryItemsInDatabase(inventory.items, {
            val version = App.toUuid(inventory.version)
            saveVersion(version)
            reloadFromDatabase()
            UserEffectsCollection.requestMyUserEffects()
            onFinished?.invoke()
        })
    }

    /**
     * Deleting and inserting in one transaction means readers never see a half-written table.
     * Message fields are mapped this way: roomId to skuId, userId to purchase time, and sequence
     * to last used.
     */
    fun saveInventoryItemsInDatabase(entireInventory: Array<TimestampedMessage>, onSaved: (() -> Unit)?) {
        RealmData.postToRealmThread(RealmData.RealmTask({
            it.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    //  Clean previous Inventory
                    realm.delete(ShopItem::class.java)

                    //  Save new Inventory through the realm that started the transaction
                    entireInventory.forEach { item ->
                        it.insert(ShopItem().apply {
                            withSkuId(item.roomId)
                            withPurchaseTime(item.userId)
                            withLastUsed(item.sequence)
                            // Any non-zero timestamp marks the item as equipped.
                            withEquipped(item.timestamp != 0L)
                        })
                    }
                }
            })
        }, {
            // New items are picked before onSaved reloads the list, so containsItem still sees
            // the items held before this update.
            // map keeps duplicates, so two new items of one sku are handled twice.
            val newSkuIds = entireInventory.filter { !containsItem(it.roomId, it.userId) }.map { it.roomId }
            // This reloads the list through handleInventoryUpdate's callback. That is why
            // newSkuIds has to be computed first.
            onSaved?.invoke()
            newSkuIds.forEach { skuId ->
                val sku = Catalog.findSkuById(skuId)

                // A sku unknown to Catalog is logged and skipped.
                if (sku == null) {
                    val reason = "This skuId: $skuId does not exist in the Catalog"
                    LogDispatcher.logWarning(reason, "fatal")
                    return@forEach
                }

                // Bundle skus log a user activity instead of a purchase analytics event.
                if (sku.isInBundleCatalog) {
                    UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.userFinishPurchaseUnlimitedLevels)
                    return@forEach
                }

                if (!sku.hasAndroidRelations) {
                    Analytics.instance.logPurchase(sku.title, sku.sku.toString())
                }
            }
        }))
    }


    /**
     * Results returned by canEquip.
     */
    enum class EquipRequestResult {
        YES, NEEDS_UNEQUIP_FIRST, HAVE_ONE_OF_THESE_ALREADY_EQUIPPED, EQUIPPING_BY_SERVER
    }
}
