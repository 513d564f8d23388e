package unnamed

import plato.lib.common.POOPInput

open class VersionedMessage : BaseMessage() {
    companion object;

    lateinit var version: UUID
    var enabled: Boolean = false
    var addressee: Addressee? = null
    var addressees: Array<Addressee> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(49L)
        out.writeObject(version)
        out.writeBoolean(enabled)
        out.writeLong(addressees.size.toLong())
        for (addresee in addressees) {
            out.writeObject(addresee)
        }
        if (null != addressee) {
            out.writeLong(5L)
            out.writeLengthPrefixed(addressee as Addressee)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun readFrom(input: POOPInput) {
        version = UUID.read(input)
        enabled = 1 == input.readByte().toInt()
        addressees = Array(input.readLong().toInt()) {
            Addressee.read(input)
        }
        while (true) {
            val tag = input.readLong().toInt()
            when (tag shr 2) {
                1 -> {
                    input.readLong()
                    addressee = Addressee.read(input)
                }
                0 -> break
                else -> input.skipField(tag)
            }
        }
        super.readFrom(input)
    }
}
