package unnamed

import com.belberix.iap.SKUDimension

/** The stored fields of an owned SKU, as InventorySku declares them. */
interface SkuLike {
    fun getIdentifier(): Long
    fun assignDimensions(p: DimensionList<SKUDimension>)
    fun getDimensionList(): DimensionList<SKUDimension>
}
