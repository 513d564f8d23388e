/*
 * Holds a download's stored metadata, with status kept as a DownloadWorkerStatus ordinal that
 * isFinished compares against FINISHED.
 */
package unnamed

import com.belberix.download.DownloadWorkerStatus

data class DownloadRecord(
    val url: String,
    var eTag: String,
    val revision: String,
    var dateRequest: Long,
    val filePath: String,
    var status: Int,
    var size: Long,
    val type: Int) {

    fun isFinished() : Boolean {
        return status == DownloadWorkerStatus.FINISHED.ordinal
    }
}
