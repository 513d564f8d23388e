/*
 * Immutable pair of a text and a Long send time, compared by value.
 */
package unnamed

data class StringTimeBundle(val text: String, val timeSent: Long)
