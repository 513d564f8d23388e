package unnamed

/**
 * Chat state kept across game sessions: counts the games finished in this run.
 */
object ChatStateManager {
    var gamesFinished = 0
        private set

    fun onGameFinished() {
        gamesFinished++
    }
}
