/*
 * Singleton OneTimeDialogPolicy supplying two preference keys, threshold 1 and maxShows 0.
 */
package unnamed

object NewUserReminderConfig : OneTimeDialogPolicy() {
    override var counterKey = "NewUserReminderIsNew"
    override var dismissedKey = "NewUserReminderPrefKey"
    override var threshold = 1
    override val maxShows = 0
}
