/*
 * Serializes a profile message as a tag, the profile object, an optional label under its own tag,
 * a zero terminator and then the parent's fields. Reading mirrors this order.
 */
package unnamed

import plato.lib.common.POOPInput

public open class ProfilePayload : AddressedMessage() {
    public lateinit var profile: UserProfile
    public var label: String? = null

    public override fun writeTo(out: PoopOutput) {
        out.writeLong(27)
        out.writeObject(this.profile)
        this.label?.let {
            out.writeLong(6)
            out.writeString(it)
        }

        out.writeInt(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        this.profile = UserProfile.parse(input)
        // Field number is stored in the tag above the two low bits; zero ends the list
        var tag = input.readLong().toInt()
        // Field numbers that are not known are skipped. The written label tag 6 gives 6 shr 2 = 1,
        // so it is read back as the label.
        while (tag shr 2 != 0) {
            when (tag shr 2) {
                1 -> this.label = input.readString()
                else -> input.skipField(tag)
            }

            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    public companion object
}
