package unnamed

/**
 * A single Long argument resolves to accept(Long), not to the vararg overload.
 */
interface ValueSink {
    fun accept(value: Long);
    fun accept(value: Boolean?);
    fun accept(vararg tokens: Long);
}
