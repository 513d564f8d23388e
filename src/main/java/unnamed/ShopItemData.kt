package unnamed

/** The stored fields of an owned shop item, as ShopItem declares them. */
interface ShopItemData {
    var skuId: Long
    var purchaseTime: Long
    var lastUsed: Long
    var equipped: Boolean
}
