package unnamed

import plato.lib.common.POOPInput

open class SessionStateMessage : PoopBaseMessage() {
    override fun write(out: PoopOutput) {
        // 5 shl 3 is 40. It is written before the terminator and the base class fields.
        out.c((5 shl 3).toLong())
        out.a(0)
        super.write(out)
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
