/*
 * Writes the code string under tag 45, from (13 and 15) or 32, then 0, then the parent's fields.
 */
package unnamed

open class LoginCodeRequest : PoopRequestBase() {
    lateinit var code: String

    override fun writeTo(out: PoopOutput) {
        out.writeTag((13 /* 0x0D */ and 15 or 32 /* 0x20 */).toLong())
        out.writeString(code)
        out.writeInt(0)
        super.writeTo(out)
    }
}
