/*
 * Deletes game directories under filesDir/g whose names match no revision of the locally known
 * game types, at most once every seven days. shouldCleanup saves the new timestamp as soon as it
 * decides to run, so the next run waits a week even if this cleanup fails.
 */
package unnamed

import android.content.Context
import com.belberix.App
import com.belberix.LocalData
import com.belberix.download.GameDownloaderTask
import com.belberix.game.type.GameTypeManager
import java.io.File

object OldGameFilesCleaner {

    fun cleanup() {
        if (shouldCleanup()) {
            GameDownloaderTask.cleanupOldTempFiles()

            val actualRevisions = HashSet<String>()
            for (gameType in GameTypeManager.getLocalGameTypesArray()) {
                actualRevisions.add(gameType.revision)
            }

            val gamesRoot = File(LocalData.filesDir, "g")
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted; plain files are skipped.
            gamesRoot.listFiles()?.let { children ->
                for (child in children) {

                    if (!child.isDirectory) continue

                    val currentRevision = child.name

                    if (!actualRevisions.contains(currentRevision)) {
                        LogDispatcher.logWarning("Deleting old game files with revision: $currentRevision", "info")
                        LocalData.deleteRecursively(child)
                    }
                }
            }
        }
    }

    fun shouldCleanup(): Boolean {
        val prefName = "cleanupGamesPref"
        val lastCleanupGamesTime = "lastCleanupGamesTime"
        // With -1 as the default, the first call runs, since currentTime minus -1 is far above a
        // week.
        val defaultTime: Long = -1

        val context = App.context

        val pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val lastCleanupTime = pref.getLong(lastCleanupGamesTime, defaultTime)

        // The week below is 1000*60*60*24*7 = 604,800,000 ms, which fits in Int; a clock set back
        // before the stored time gives a negative difference and skips cleanup.
        val currentTime = System.currentTimeMillis()

        //cleanup every 1 week
        val shouldCleanup = currentTime - lastCleanupTime > 1000 * 60 * 60 * 24 * 7

        if (shouldCleanup) {
            pref.edit().putLong(lastCleanupGamesTime, currentTime).apply()
        }

        return shouldCleanup
    }
}
