/*
 * Starts asset downloads on the AsyncTask thread pool and keeps each started task in a shared list
 * until its callback reports a result, so cancelAll can reach the ones still pending. Every read
 * or change of the list holds a lock on the list itself.
 */
package unnamed

import android.os.AsyncTask
import com.belberix.App
import java.io.File

object AssetDownloader {

    private val runningTasks = ArrayList<DownloadTask>(32)

    /**
     * Drops the finished task from the list before passing the result on.
     */
    class DownloadCallback(private val cb: Selector<in DownloadTaskResult, Unit>) : TimeoutListener {
        override fun onTimeout(l: Long) {
        }

        override fun onEvent(info: DownloadTaskResult) {
            removeTask(info.downloadTask)

            cb.select(info)
        }
    }

    fun download(path: String, cb: Selector<in DownloadTaskResult, Unit>) {
        // The URL is the configured base URI, or the fallback, then File.separator, then the path.
        val dt = DownloadTask(
                path,
                "assets",
                (App.environment.asset_download_uri ?: "https://cdn.example") + File.separator + path,
                DownloadCallback(cb)
        )
        // Added before execute, so a quick completion can't remove it before it is listed.
        synchronized(runningTasks) {
            runningTasks.add(dt)
        }
        dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun removeTask(dt: DownloadTask) {
        synchronized(runningTasks) {
            runningTasks.remove(dt)
        }
    }

    fun cancelAll() {
        // Copies under the lock, then cancels outside it, so callbacks removing tasks don't change
        // the list mid-loop.
        val tasks = synchronized(runningTasks) {
            runningTasks.toTypedArray()
        }
        for(t in tasks) {
            t.cancel(true)
        }
    }

}
