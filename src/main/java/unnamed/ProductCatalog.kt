package unnamed

object ProductCatalog {
    /**
     * Error message fragments that mean the item was already purchased.
     */
    val purchaseMessages = arrayOf(
        "alreadypurchased",
        "already purchased"
    )

    /**
     * Keys run from coinss to coinsxxxl, with values rising from 0 to 0.5.
     */
    val coinAmounts = mapOf(
        pairOf("coinss", 0f),
        pairOf("coinsm", 0.1f),
        pairOf("coinsl", 0.2f),
        pairOf("coinsxl", 0.25f),
        pairOf("coinsxxl", 0.3f),
        pairOf("coinsxxxl", 0.5f)
    )

}
