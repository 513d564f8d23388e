/*
 * Sets the one-time dialog policy's keys and limits: counter gamesFinished, threshold 30, maxShows
 * 0.
 */
package unnamed

object ReminderSettings : OneTimeDialogPolicy() {
    override val counterKey: String = "gamesFinished"
    override val maxShows: Int = 0
    override val threshold: Int = 30
    override val dismissedKey: String = "SocialNetworkReminderAlreadyShown"
}
