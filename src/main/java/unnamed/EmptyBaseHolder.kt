/*
 * Open subclass of DefaultLayout that adds no members of its own.
 */
package unnamed

open class EmptyBaseHolder : DefaultLayout()
