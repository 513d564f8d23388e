/*
 * Reads once, at first use, whether JVM assertions are enabled for this class.
 */
package unnamed

internal object Assertions {
    @JvmField
    val assertionsEnabled = Assertions::class.java.desiredAssertionStatus()
}
