package unnamed

import java.io.IOException

/**Description: An [AbstractIdPacket] is a [SequencedRequest] that contains a [VersionId][id].*/
abstract class AbstractIdPacket : SequencedRequest() {

    lateinit var id: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeObject(id)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
