/*
 * Serializes a connection entity and a user profile ahead of the AddressedMessage fields. writeTo
 * emits a leading constant, both objects, a zero end marker and then the superclass data. read
 * parses the two objects, skips tagged fields up to zero and then calls super.read, so both sides
 * keep the subclass-before-superclass order.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class ConnectionProfilePacket : AddressedMessage() {
    lateinit var connection: NetworkEntity

    lateinit var profile: UserProfile

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(57)
        poopOutput.writeObject(connection)
        poopOutput.writeObject(profile)
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        // read starts at the connection; the constant that writeTo puts first is not consumed
        // here.
        connection = NetworkEntity.read(poopInput)
        profile = UserProfile.parse(poopInput)

        // Skip unknown fields until the 0 end tag
        var tag: Int = poopInput.readLong().toInt()
        while (tag != 0) {
            poopInput.skipField(tag)
            tag = poopInput.readLong().toInt()
        }

        super.read(poopInput)
    }

    companion object
}
