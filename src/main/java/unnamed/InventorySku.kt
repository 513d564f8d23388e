/*
 * An owned store item: an SKU id, an end time compared against System.currentTimeMillis, and a
 * list of dimensions. Instances come from a purchase record through fromProto or from saved JSON
 * through fromJson, and toJson writes the same keys that fromJson reads. Catalog lookups by skuId
 * give a category value and the matching catalog entry. formatRemainingTime turns a remaining
 * duration into localized text.
 */
package unnamed

import android.content.Context
import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.iap.SKUDimension
import org.json.JSONArray
import org.json.JSONObject

open class InventorySku : BaseMessage(), Cloneable, SkuLike {

    /**
     * -1 marks an unset id or end time; fromJson uses the same default for missing keys.
     */
    var skuId: Long = -1L
    var endTime : Long = -1L

    private var dimensions: DimensionList<SKUDimension> = DimensionList()

    /**
     * Returns the catalog's category value for this SKU id.
     */
    fun getPrice(): Long {
        return Catalog.getCategoryOf(skuId)
    }

    /**
     * Null when the catalog has no skus loaded or none has this id.
     */
    fun getCatalogEntry(): Sku? {
        return Catalog.skus?.firstOrNull { it.sku == skuId }
    }

    override fun getIdentifier(): Long {
        return skuId
    }

    fun hasTimedDimension() : Boolean {
        // Elvis binds tighter than !=, so a missing Duration dimension counts as -1 and gives
        // false; only the first Duration dimension is checked.
        return dimensions.firstOrNull { it.getType() == SKUDimension.DimensionType.Duration.getId() }?.getValue() ?: -1L != -1L
    }

    /**
     * Exactly at endTime the remainder is 0, which is not expired; the default endTime of -1
     * always counts as expired.
     */
    fun isExpired(): Boolean {
        return getRemainingMillis() < 0
    }

    fun getRemainingMillis() : Long {
        return endTime - System.currentTimeMillis()
    }

    /**
     * The array key "dimension" is the one fromJson reads.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("skuId", skuId)
        obj.put("endTime", endTime)
        val dimArray = JSONArray()
        for (dimension in this.getDimensionList()) {
            dimArray.put(dimension.toJson())
        }
        obj.put("dimension", dimArray)
        return obj
    }

    override fun assignDimensions(p: DimensionList<SKUDimension>) {
        dimensions = p
    }

    fun assignEndTime(l: Long) {
        this.endTime = l
    }

    fun assignSkuId(l: Long) {
        this.skuId = l
    }

    override fun toString(): String {
        return "SKU: ${skuId}, EndTime: ${endTime}"
    }

    /**
     * Each dimension is cloned into the new list, so editing the copy's dimensions leaves the
     * original's alone.
     */
    public override fun clone(): InventorySku {
        val result = InventorySku()

        this.getDimensionList().forEach {
            result.getDimensionList().add(it.clone())
        }

        result.assignSkuId(skuId)
        result.assignEndTime(endTime)

        return result
    }

    override fun getDimensionList(): DimensionList<SKUDimension> {
        return dimensions
    }

    companion object Factory {
        /**
         * Adds the single effect dimension first, if present, then every action from the multiple
         * list; null parts are skipped. The end time is taken from the record's quantity field.
         */
        fun fromProto(p: SkuPurchase): InventorySku {

            val g = InventorySku()

            g.assignSkuId(p.sku.sequence)
            g.assignEndTime(p.quantity)

            val dims = DimensionList<SKUDimension>()

            val singleDimension = p.effectDimension
            if (singleDimension != null) {
                dims.add(SKUDimension.fromRecord(singleDimension))
            }

            val multipleDimensions = p.effectDimensions
            if (multipleDimensions != null) {
                val items = multipleDimensions.getActions()
                if (items != null) {
                    for (item in items) {
                        dims.add(SKUDimension.fromRecord(item))
                    }
                }
            }

            g.assignDimensions(dims)

            return g

        }

        /**
         * Entries that aren't objects, fail to parse, or have the Unknown type are dropped.
         * Without a "dimension" array, the item keeps its empty default list.
         */
        fun fromJson(j: JSONObject): InventorySku {
            val g = InventorySku()

            g.assignSkuId(j.optLong("skuId", -1L))
            g.assignEndTime(j.optLong("endTime", -1L))

            val dimArray = j.optJSONArray("dimension")
            if (dimArray != null) {
                val dims = DimensionList<SKUDimension>()
                for (i in 0 until dimArray.length()) {
                    val dimension = dimArray.get(i) as? JSONObject ?: continue
                    val parsed = SKUDimension.fromJson(dimension) ?: continue
                    when(SKUDimension.typeForId(parsed.getType())) {
                        SKUDimension.DimensionType.Unknown -> {
                        }
                        SKUDimension.DimensionType.Duration,
                        SKUDimension.DimensionType.GamePlay -> dims.add(parsed)
                    }
                }
                g.assignDimensions(dims)
            }

            return g
        }

        /**
         * Uses integer division: 5,400,000 ms is 5400 s, which is over 3600, so it shows 1 hour 30
         * min; 3600 s still shows 60 minutes under the one-hour text; 60 s or less, negative
         * values included, shows the under-one-minute text.
         */
        fun formatRemainingTime(context: Context, millis: Long): String {
            val seconds = millis / 1000
            return when {
                seconds <= 60 ->
                    context.getString(R.string.iap_inventory_item_remaining_time_less_one_min)
                seconds <= 3600 ->
                    context.getString(R.string.iap_inventory_item_remaining_time_less_one_hour, seconds / 60L)
                else -> {
                    context.getString(R.string.iap_inventory_item_remaining_time, seconds / 3600, (seconds % 3600) / 60)
                }
            }

        }
    }
}
