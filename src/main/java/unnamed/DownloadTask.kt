/*
 * Runs a DownloadWorker off the main thread and reports to an optional TimeoutListener.
 * doInBackground builds the worker with a destination under the app's files directory. It forwards
 * each start-time callback as progress, then keeps the worker's local path and result info.
 * onProgressUpdate passes each progress value to onTimeout. onPostExecute wraps the path, success
 * flag and result info in a DownloadTaskResult for onEvent, and a null result counts as false.
 */
package unnamed

import android.os.AsyncTask
import com.belberix.App
import com.belberix.download.DownloadType
import com.belberix.download.DownloadWorker
import com.belberix.download.DownloadWorkerResultInfo
import java.io.File

class DownloadTask(private val filePath: String, private val localUri: String, private val remoteUri: String, private val listener: TimeoutListener?) : AsyncTask<Void, Long, Boolean>() {

    private var status: String = ""
    private var workerResult: DownloadWorkerResultInfo? = null

    override fun doInBackground(vararg params: Void?): Boolean {
        val downloadWorker = DownloadWorker(filePath,
                "${App.context.filesDir.absolutePath}${File.separator}$localUri", remoteUri, DownloadType.ASSET,
                object : TimeRangeListener {
                    override fun onStartTime(int: Long) {
                        publishProgress(int)
                    }

                    override fun onEndTime(int: Long) {
                    }
                })

        status = downloadWorker.localPath()

        // Any exception from download counts as failure. resultInfo is still read afterwards, so
        // the listener gets whatever the worker recorded.
        val succeeded = try {
            downloadWorker.download(0)
            true
        } catch (e: Exception) {
            false
        }
        workerResult = downloadWorker.resultInfo
        return succeeded
    }

    override fun onProgressUpdate(vararg values: Long?) {
        val progress = values[0]
        if (progress != null) {
            listener?.onTimeout(progress)
        }
    }

    override fun onPostExecute(result: Boolean?) {
        listener?.onEvent(DownloadTaskResult(this, filePath, status, result ?: false, workerResult))
    }
}
