/*
 * Pairs a Purchase with a mutable enabled flag, printed as (purchase, enabled).
 */
package unnamed

data class PurchaseState(val purchase: Purchase, var enabled: Boolean) {
    override fun toString(): String {
        return "($purchase, $enabled)"
    }
}
