/*
 * Open subclass of AppendableKt that adds no members of its own.
 */
package unnamed

open class DefaultBase : AppendableKt() {
}
