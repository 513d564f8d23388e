/*
 * Carries an event as either a literal message or a numeric code with optional format arguments;
 * the string constructor sets code to -1, and the others leave message null.
 */
package unnamed

import com.belberix.event.EventObservable

class EventPayload  : EventObservable.EventPayload {
    val message: String?
    val code: Int
    val formatArgs: Array<out Any?>?

    constructor(fromString: String) {
        this.message = fromString
        this.code = -1
        this.formatArgs = null
    }

    constructor(code: Int) {
        this.message = null
        this.code = code
        this.formatArgs = null
    }

    constructor(code: Int, vararg formatArgs: Any?) {
        this.message = null
        this.code = code
        this.formatArgs = formatArgs
    }
}
