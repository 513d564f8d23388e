package unnamed

import com.belberix.download.GameDownloaderTask

/**
 * Keeps the game downloads that are running, one per revision. A download removes itself when it
 * completes; resuming, retries and the free-space check happen in GameDownloaderTask and
 * DownloadWorker.
 */
object GameDownloadManager {

    private val downloads = HashMap<String, GameDownload>()

    /**
     * Registers a download of the revision for the listener; the caller starts it. A download of
     * the same revision still running is cancelled, so one task at a time writes a revision's
     * files (the new one resumes from what is on disk).
     */
    @Synchronized
    fun startDownload(revision: String, typeId: String, listener: ItemListener): GameDownload {
        downloads.remove(revision)?.cancel()
        val download = GameDownload(revision, typeId)
        download.listener = listener
        downloads[revision] = download
        return download
    }

    @Synchronized
    fun removeDownload(revision: String) {
        downloads.remove(revision)
    }

    @Synchronized
    fun cancelAll() {
        downloads.values.forEach { it.cancel() }
        downloads.clear()
    }

    /**
     * True when the revision's game files are expanded on disk.
     */
    fun isDownloadComplete(revision: String): Boolean {
        return GameDownloaderTask.isDownloaded(revision)
    }
}
