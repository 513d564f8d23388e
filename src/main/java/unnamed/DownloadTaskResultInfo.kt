package unnamed

import com.belberix.download.DownloadWorkerResultInfo

/**
 * The result of a DownloadTask.
 * @param downloadTask - The task that produced this result.
 * @param filePath - The path to the downloaded file.
 * @param absoluteFilePath - The absolute path to the file.
 * @param downloadSuccess - Whether the download was successful or not.
 * @param errorInfoWorker - Error info reported by the worker, if any.
 */
class DownloadTaskResultInfo(val downloadTask: DownloadTask, val filePath: String, val absoluteFilePath: String, val downloadSuccess: Boolean, val errorInfoWorker: DownloadWorkerResultInfo?) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is DownloadTaskResultInfo && downloadTask == other.downloadTask && filePath == other.filePath && absoluteFilePath == other.absoluteFilePath && downloadSuccess == other.downloadSuccess && errorInfoWorker == other.errorInfoWorker
    }

    override fun hashCode(): Int {
        return (31 * (31 * (31 * downloadTask.hashCode() + filePath.hashCode()) + absoluteFilePath.hashCode()) + if (downloadSuccess) 1 else 0) * 31 + (errorInfoWorker?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "DownloadTaskResultInfo(downloadTask=" + downloadTask + ", filePath=" + filePath + ", absoluteFilePath=" + absoluteFilePath + ", downloadSuccess=" + downloadSuccess + ", errorInfoWorker=" + errorInfoWorker + ")"
    }
}
