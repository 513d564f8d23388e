/*
 * Update message holding a profile and an optional label; writeTo emits 54, the profile, then 6
 * and the label when present, then 0 and the base output.
 */
package unnamed

import plato.lib.common.POOPInput

open class ProfileUpdatePacket : AddressedMessage() {

    lateinit var profile: NamedVersionPacket
    var label: String? = null

    override fun writeTo(pOut: PoopOutput) {
        pOut.c(54L)
        pOut.a(profile)
        if (label != null) {
            pOut.c(6L)
            pOut.a(label!!)
        }
        pOut.a(0)
        super.writeTo(pOut)
    }

    override fun read(pInput: POOPInput) {
        profile = NamedVersionPacket.parse(pInput)
        while (true) {
            val tag = pInput.h().toInt()
            // Only tag shr 2 is tested: tags 0–3 hand off to the base read, 4–7 read the label
            // (the writer uses 6), and larger tags go to a.
            when (tag shr 2) {
                0 -> {
                    super.read(pInput)
                    return
                }
                1 -> label = pInput.f()
                else -> pInput.a(tag)
            }
        }
    }

    companion object
}
