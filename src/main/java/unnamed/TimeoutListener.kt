package unnamed

/** The result DownloadTask hands its listener (DownloadTaskResultInfo). */
typealias DownloadTaskResult = DownloadTaskResultInfo

/**
 * Callbacks for a timed-out resource and for arriving results.
 */
interface TimeoutListener {
    fun onTimeout(resource: Long)

    fun onEvent(nextMessages: DownloadTaskResult)
}
