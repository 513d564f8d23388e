/*
 * Request carrying one session id after 7; psessionId must be set before writeTo.
 */
package unnamed

open class PSessionIdRequest : AbstractPoopMessage() {

    lateinit var psessionId: VersionId

    override fun writeTo(output: PoopOutput) {
        output.c(7L)
        output.a(psessionId)
        output.a(0)

        super.writeTo(output)
    }

    companion object
}
