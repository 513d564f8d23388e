/*
 * Feeds OneTimeDialogPolicy its preference keys, a threshold of 1 and maxShows of 0 through
 * overridden getters, and allows the dialog only while it is undismissed and the inventory lacks
 * unlimited levels.
 */
package unnamed

import com.belberix.iap.Inventory

object UnlimitedLevelsReminder : OneTimeDialogPolicy() {
    val instance: UnlimitedLevelsReminder get() = this


    private var prefKey = "UnlimitedLevelsReminderPrefKey"

    override val dismissedKey: String
        get() = prefKey

    private var initialValue = 1

    private var maxLevelKey = "UnlimitedLevelsMaxLevel"

    override val counterKey: String
        get() = maxLevelKey

    override val threshold: Int
        get() = initialValue

    private val defaultValue: Int = 0

    override val maxShows: Int
        get() = defaultValue

    override fun shouldShow(): Boolean {
        return !isDismissed && !Inventory.instance.hasUnlimitedLevels()
    }
}
