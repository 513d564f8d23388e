package unnamed

/**
 * Holds the settings OneTimeDialogPolicy reads. maxShows and both keys stay reassignable.
 */
object ReviewReminderTrigger : OneTimeDialogPolicy() {

    override val typeId = 0

    override var maxShows = 3

    override var prefKey = "ReviewReminderPrefKey"

    override var counterKey = "ReviewReminderGamesFinished"
}
