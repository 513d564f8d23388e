/*
 * Field-less message: writeTo emits 155 and 0 before StringValueMessage's output, and read hands
 * each nonzero tag to a until a 0 arrives.
 */
package unnamed

import plato.lib.common.POOPInput

open class EmptyRequestTwo : StringValueMessage() {

    override fun writeTo(pOut: PoopOutput) {
        pOut.c(155L)
        pOut.a(0)
        super.writeTo(pOut)
    }

    override fun read(pInput: POOPInput) {
        while (true) {
            val tag = pInput.h().toInt()
            if (tag == 0) break
            pInput.a(tag)
        }
        super.read(pInput)
    }

    companion object
}
