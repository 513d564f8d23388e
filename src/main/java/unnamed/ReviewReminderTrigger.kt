/*
 * Configures OneTimeDialogPolicy for a review reminder: threshold 0, maxShows 3, and two
 * preference keys.
 */
package unnamed

object ReviewReminderTrigger : OneTimeDialogPolicy() {

    override val threshold = 0

    override var maxShows = 3

    override var dismissedKey = "ReviewReminderPrefKey"

    override var counterKey = "ReviewReminderGamesFinished"
}
