/*
 * Base for actions fed progress values, with a done check and optional callback.
 */
package unnamed

abstract class TimedAction {

    var onComplete: ResultProvider<Unit>? = null

    abstract fun isDone(): Boolean
    abstract fun setProgress(progress: Float)

}
