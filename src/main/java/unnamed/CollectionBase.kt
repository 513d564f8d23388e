/*
 * Declares an open subclass of ResultBase that adds no members of its own.
 */
package unnamed

open class CollectionBase : ResultBase()
