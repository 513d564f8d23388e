/*
 * Holds an ETag, a content length and a mutable flag for whether range requests are enabled.
 */
package unnamed

data class DownloadRangeInfo(
    var rangesEnabled: Boolean,
    val eTag: String,
    val contentLength: Long,
)
