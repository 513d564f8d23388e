/*
 * Open class that adds nothing to ListMutationUtils and can be subclassed.
 */
package unnamed

public open class PlaceholderSession : ListMutationUtils()
