package unnamed

/**
 * A model object that needs setting up when it is built: the model constructors call initialize
 * when the object is one (`if (this is Initializable) initialize()`).
 */
interface Initializable {
    fun initialize()
}
