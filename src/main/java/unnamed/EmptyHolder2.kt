/*
 * Declares no members of its own and takes all its behavior from PoopMessageEnvelope.
 */
package unnamed

open class EmptyHolder2 : PoopMessageEnvelope()
