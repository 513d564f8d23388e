/*
 * Downloads one game revision as a zip and reports progress and the outcome to an ItemListener.
 * start either reports success at once from the download manager's completion record or launches a
 * GameDownloaderTask on the thread pool, handing it this object as its ValueSink. The task then
 * calls back through onContentLength, onProgress and onComplete; onComplete reads the task's start
 * time, so it relies on start having created the task. toResultInfo turns the task's result into a
 * DownloadWorkerResultInfo after the fact.
 */
package unnamed

import android.content.Context
import android.os.AsyncTask
import com.belberix.LocalData
import com.belberix.download.DownloadWorkerResultInfo
import com.belberix.download.GameDownloaderTask
import com.belberix.logging.useractivity.UserActivityLogger
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date

class GameDownload(var revision: String, private val typeId: String) : ValueSink {
    var contentLength: Long = 0
    private var downloadedBytes: Long = 0
    var isSucceeded: Boolean = false
    private var modificationTime: Long = 0
    var listener: ItemListener? = null
    private var downloaderTask: GameDownloaderTask? = null

    override fun onContentLength(contentLength: Long) {
        this.contentLength = contentLength
    }

    fun buildZipPath(serverAddress: String?, revision: String): String {
        return serverAddress + File.separator + revision + ".zip"
    }

    fun start(context: Context, urlPrefix: String?) {
        // A revision already marked complete is not fetched again unless the developer setting
        // forces downloads.
        if (!DevSettings.isAlwaysDownload && GameDownloadManager.isDownloadComplete(revision)) {
            isSucceeded = true
            listener?.onItemUpdated(this)
        } else {
            UserActivityLogger.logActivityWithMessage(UserActivityLogger.UserActivityName.downloadGameFromServer, typeId)

            val url = buildZipPath(urlPrefix
                ?: ("http://" + DevSettings.getServerHostWithDomain()) + "/belberix/", revision)

            listener?.onError(LocalData.getGameDirectory(revision).toString())

            val nextDownloader = GameDownloaderTask(revision, url, this, WeakReference(context))
            downloaderTask = nextDownloader
            // The task is kept in downloaderTask so cancel and onComplete can reach it later.
            nextDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun toString(): String {
        return "{revision:\"" + revision + "\",modificationTime:\"" + Date(modificationTime) + "\",contentLength:" + contentLength + "}"
    }

    fun cancel() {
        downloaderTask?.cancel(true)
    }

    override fun onComplete(
        finishStatus: Boolean?
    ) {
        GameDownloadManager.removeDownload(revision)
        // The !! assumes start took the download branch; otherwise downloaderTask is null here.
        modificationTime = downloaderTask!!.startTime
        isSucceeded = finishStatus ?: false
        if (!isSucceeded) {
            val msg =
                "Failed to download game $typeId revision: $revision url: ${downloaderTask!!.remoteUrl}"
            LogDispatcher.logWarning(msg, "error")
        }
        listener?.onItemUpdated(this)
        // The listener is dropped after the final update, so no further callbacks reach it.
        listener = null
    }

    override fun onProgress(vararg values: Long) {
        // values[0] is the byte count so far; e.g. 512 of a 2048-byte contentLength reports 25.
        downloadedBytes = values[0]
        listener?.onItemChanged(
            ((downloadedBytes.toFloat() / contentLength).toDouble() * 100).toInt(),
            this
        )
    }

    companion object {
        /**
         * Yields OTHER with a null cause when no task exists or its result is null, and OTHER with
         * the caught exception when reading the result throws.
         */
        fun toResultInfo(info: GameDownload): DownloadWorkerResultInfo {
            return try {
                info.downloaderTask?.result
                    ?: DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OTHER, null)
            } catch (e: Exception) {
                DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OTHER, e)
            }
        }
    }

}
