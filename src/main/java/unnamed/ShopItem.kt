/*
 * Item record with chainable setters that return the same instance, and a clone that copies its
 * four fields.
 */
package unnamed

open class ShopItem : BaseMessage(), Cloneable,
        ShopItemData {
    override var skuId: Long = 0
    override var purchaseTime: Long = 0
    override var lastUsed: Long = 0
    override var equipped = false

    init {
        // initialize runs before the -1 assignments below, so any values it gives skuId,
        // purchaseTime or lastUsed are overwritten, leaving -1 as the default.
        if (this is Initializable) {
            (this as Initializable).initialize()
        }
        skuId = -1
        purchaseTime = -1
        lastUsed = -1
    }

    fun withEquipped(equipped: Boolean): ShopItem {
        this.equipped = equipped
        return this
    }

    fun withPurchaseTime(purchaseTime: Long): ShopItem {
        this.purchaseTime = purchaseTime
        return this
    }

    fun withSkuId(skuId: Long): ShopItem {
        this.skuId = skuId
        return this
    }

    fun withLastUsed(lastUsed: Long): ShopItem {
        this.lastUsed = lastUsed
        return this
    }

    override fun toString(): String {
        return "skuId: $skuId, equipped: $equipped"
    }

    public override fun clone(): ShopItem {
        // Always builds a plain ShopItem, so cloning a subclass yields the base type with only
        // these four fields copied.
        val b = ShopItem()
        b.skuId = skuId
        b.purchaseTime = purchaseTime
        b.lastUsed = lastUsed
        b.equipped = equipped
        return b
    }

    companion object

}
