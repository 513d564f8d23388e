package unnamed

import java.io.IOException

public class SimpleEvent: AbstractPoopMessage() {

    @Throws(IOException::class)
	override fun writeTo(out: PoopOutput) {
        out.writeLong(14)

        // No fields of its own: only the type number and terminator.
        out.writeInt(0) // no more fields in this object

        super.writeTo(out)
    }

    companion object

}
