/*
 * Writes a header varint, then the package name, subscription id and token as strings in that
 * fixed order, then a zero end tag and the superclass fields. All three lateinit properties must
 * be set first.
 */
package unnamed

import java.io.IOException

open class SubscriptionTokenMessage : SequencedRequest() {
    lateinit var packageName: String

    lateinit var subscriptionId: String

    lateinit var token: String

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint((9 shl 3 or 2).toLong())
        out.writeString(packageName)
        out.writeString(subscriptionId)
        out.writeString(token)

        out.writeTag(0)
        super.writeTo(out)
    }

    companion object
}
