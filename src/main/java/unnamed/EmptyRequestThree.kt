/*
 * Field-less request: writeTo emits 50 and 0 before PublicGroupRequest's own output.
 */
package unnamed

open class EmptyRequestThree : PublicGroupRequest() {

    override fun writeTo(pOut: PoopOutput) {
        pOut.c(50L)
        pOut.a(0)
        super.writeTo(pOut)
    }

    companion object
}
