package unnamed

/**
 * A purchase the store reports as paid: the app package, the store id of the bought item
 * (subscriptionId) and the store's purchase token. The server checks the receipt made of these.
 */
class Purchase(val packageName: String, val subscriptionId: String, val purchaseToken: String) {
    override fun toString(): String {
        return "Purchase($packageName, $subscriptionId)"
    }
}
