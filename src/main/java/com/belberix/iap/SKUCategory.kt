/*
 * Maps the numeric category ids used by Catalog skus to categories, each with flags for
 * server-side equipping and display as an effect.
 */
package com.belberix.iap

enum class SKUCategory(val id: Long, private val equippingByServer: Boolean = false, private val shouldBeDisplayedAsEffect: Boolean = false) {
    UNDEFINED (id = -1),
    COIN(id = 2),
    CHAT_BUBBLE(id = 4, shouldBeDisplayedAsEffect  =true),
    UNLIMITED_LEVELS(id = 5, equippingByServer = true, shouldBeDisplayedAsEffect = true),
    BADGE(id = 6, shouldBeDisplayedAsEffect = true),
    BANNER(id = 7),
    GAME_UPGRADE(id = 8, equippingByServer = true),
    UTILITY(id = 9, equippingByServer = true)
    ;

    companion object Lookup {
        /**
         * Unknown ids fall back to UNDEFINED; for example, findById(3) gives UNDEFINED.
         */
        fun findById(id: Long): SKUCategory {
            return com.belberix.iap.SKUCategory.values().find { it -> it.id == id } ?: com.belberix.iap.SKUCategory.UNDEFINED
        }
    }

    fun isEquippingByServer() = equippingByServer

    fun isDisplayedAsEffect() = shouldBeDisplayedAsEffect
}
