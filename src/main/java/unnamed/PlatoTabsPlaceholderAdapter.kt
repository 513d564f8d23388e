/*
 * Declares an open class that inherits EmptyBaseHolder without changing it.
 */
package unnamed

open class PlatoTabsPlaceholderAdapter: EmptyBaseHolder()
