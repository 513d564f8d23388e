package unnamed

/**
 * A single Long argument resolves to onContentLength(Long), not to the vararg onProgress.
 */
interface ValueSink {
    fun onContentLength(value: Long);
    fun onComplete(value: Boolean?);
    fun onProgress(vararg tokens: Long);
}
