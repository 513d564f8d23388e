/*
 * Message with no fields of its own: writeTo emits 147 and 0 before StringValueMessage's output,
 * and read passes each nonzero value from h to a before StringValueMessage reads.
 */
package unnamed

import plato.lib.common.POOPInput

open class EmptyRequestOne : StringValueMessage() {

    override fun writeTo(p1: PoopOutput) {
        p1.c(147L)
        p1.a(0)
        super.writeTo(p1)
    }

    override fun read(p1: POOPInput) {
        // Skip unknown tags until 0 is found
        while (true) {
            val tag = p1.h().toInt()
            if (tag == 0) break
            p1.a(tag)
        }

        super.read(p1)
    }

    companion object
}
