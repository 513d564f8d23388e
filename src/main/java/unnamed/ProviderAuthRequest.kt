/*
 * Writes the constant 78, the timestamp and token, optional alias and extra behind tags, a zero,
 * and then the AddressedMessage part; read starts at the timestamp, handles the same tags and
 * hands the rest to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class ProviderAuthRequest : AddressedMessage() {
    companion object;

    lateinit var providerToken: String
    var alias: String? = null
    /**
     * Stays -1 unless set or read.
     */
    var timestamp: Long = -1
    var extra: String? = null

    override fun writeTo(out: PoopOutput) {
        out.writeLong(78L)
        out.writeLong(timestamp)
        out.writeString(providerToken)
        if (null != this.alias) {
            out.writeLong(6L)
            out.writeString(this.alias as String)
        }

        if (null != this.extra) {
            out.writeLong(10L)
            out.writeString(this.extra as String)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        timestamp = input.readLong()
        providerToken = input.readString()
        while (true) {
            val tag = input.readLong().toInt()
            when (tag shr 2) {
                1 -> alias = input.readString()
                2 -> extra = input.readString()
                // Leaves the loop rather than returning, so super.read still runs.
                0 -> break
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
