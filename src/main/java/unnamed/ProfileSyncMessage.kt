/*
 * Serializes and parses a pool event carrying three always-present longs and optional sequence,
 * payload and flags, then defers to the parent for its own fields.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class ProfileSyncMessage : PoolEvent() {

    var createdAt = -1L

    var updatedAt = -1L

    var expiresAt = -1L

    var sequence = Long.MIN_VALUE

    var payload: String? = null

    var flags = -1L

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.c(36L)
        out.c(createdAt)
        out.c(updatedAt)
        out.c(expiresAt)
        // Sentinels mark absent optional fields, which are then left out: MIN_VALUE for sequence,
        // null for payload, -1 for flags.
        if (sequence != Long.MIN_VALUE) {
            out.c(4L)
            out.writeSignedLong(sequence)
        }
        if (payload != null) {
            out.c(10L)
            out.a(payload as String)
        }
        if (flags != -1L) {
            out.c(12L)
            out.c(flags)
        }
        out.a(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        createdAt = input.h()
        updatedAt = input.h()
        expiresAt = input.h()
        // Optional fields: the tag's upper bits give the field number, 0 ends the list
        var tag: Int
        // Tags 4, 10 and 12 from writeTo shift down to fields 1, 2 and 3; any tag below 4, such as
        // the 0 written at the end, stops the loop.
        while (input.h().toInt().also { tag = it } shr 2 != 0) {
            when (tag shr 2) {
                1 -> sequence = input.g()
                2 -> payload = input.f()
                3 -> flags = input.h()
                else -> input.a(tag)
            }
        }
        super.read(input)
    }
}
