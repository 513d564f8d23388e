/*
 * Open class that adds nothing to ModelBase and can be subclassed.
 */
package unnamed

public open class PlaceholderFragment : ModelBase()
