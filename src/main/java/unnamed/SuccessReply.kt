/*
 * Reply with no fields of its own: writeTo emits 0 and 0 before PoolEvent's output, and read then
 * lets PoolEvent read.
 */
package unnamed

import plato.lib.common.POOPInput

open class SuccessReply : PoolEvent() {

    override fun writeTo(pOut: PoopOutput) {
        pOut.c(0L)
        pOut.a(0)
        super.writeTo(pOut)
    }

    override fun read(pInput: POOPInput) {
        // Skip every tag until the end marker
        while (true) {
            val tag = pInput.h().toInt()
            if (tag == 0) break
            pInput.a(tag)
        }
        super.read(pInput)
    }

    companion object
}
