/*
 * Adds nothing to AbstractModel; because it is open, other classes can extend it.
 */
package unnamed

open class ModelBase : AbstractModel()
