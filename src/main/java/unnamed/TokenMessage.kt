package unnamed

import java.io.IOException

open class TokenMessage : MainMessage() {

    lateinit var token: ByteArray

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeLong(0x0F)
        // token is lateinit, so writing before it is assigned throws.
        out.writeBytes(token)
        // end of fields
        out.writeInt(0)
        super.write(out)
    }

    companion object
}
