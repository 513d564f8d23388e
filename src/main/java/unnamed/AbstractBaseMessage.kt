/*
 * Serialization writes an int zero before SequencedRequest's own fields.
 */
package unnamed

abstract class AbstractBaseMessage : SequencedRequest() {

    override fun writeTo(out: PoopOutput) {
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object

}
