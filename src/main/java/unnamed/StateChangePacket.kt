/*
 * Writes an UpdateBatch and an optional target user id before the PoopGroupEvent fields. The id
 * can be set but not read from outside, and it is written as tag 5 with a sized object only when
 * non-null.
 */
package unnamed

import java.io.IOException

open class StateChangePacket : PoopGroupEvent() {

    lateinit var newState: UpdateBatch

    private var targetUserId: VersionId? = null ////--- Tag 5

    fun setTargetUserId(targetUserId: VersionId?) {
        this.targetUserId = targetUserId
    }

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(81)
        poopOutput.writeObject(newState)

        this.targetUserId?.let {
            poopOutput.writeLong(5L)
            poopOutput.writeSizedObject(it)
        }

        poopOutput.writeInt(0)

        super.writeTo(poopOutput)
    }

    companion object
}
