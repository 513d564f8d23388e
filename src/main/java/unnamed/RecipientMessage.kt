/*
 * Writes a leading 41, the who event, a zero terminator and then the SequencedRequest block; who
 * must be set before writeTo is called.
 */
package unnamed

import java.io.IOException

open class RecipientMessage : unnamed.SequencedRequest() {

    lateinit var who: unnamed.BasePoopEvent
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(41L)

        out.writeObject(who)

        out.writeByte(0)

        super.writeTo(out)
    }

    companion object {


    }
}
