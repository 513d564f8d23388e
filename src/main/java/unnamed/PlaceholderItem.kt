/*
 * Adds nothing to DefaultBase; being open, it can be extended.
 */
package unnamed

open class PlaceholderItem : DefaultBase() {

}
