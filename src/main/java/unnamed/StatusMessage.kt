/*
 * Adds no fields to VersionedIdListUpdate: write emits one leading value (0 shl 3 or 7, which is
 * 7) and a zero, and read consumes values until a zero. Both then defer to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class StatusMessage : VersionedIdListUpdate() {
    override fun writeTo(out: PoopOutput) {
        out.c((0 shl 3 or 7).toLong())
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        var fidfn: Int
        // Skip remaining fields up to the 0 terminator
        do {
            fidfn = input.h().toInt()
            when (fidfn) {
                0 -> {
                }
                else -> input.a(fidfn)
            }
        } while (fidfn != 0)

        super.read(input)
    }

    companion object {
    }
}
