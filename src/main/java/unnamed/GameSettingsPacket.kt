/*
 * Writes a session id, a group id, a game and raw settings bytes after a fixed leading value, then
 * a zero terminator and the superclass's fields.
 */
package unnamed

open class GameSettingsPacket : PublicGroupRequest() {
    /**
     * All four lateinit fields must be set before writeTo, or accessing them throws.
     */
    lateinit var psessionId: VersionId
    lateinit var groupId: VersionId
    lateinit var game: IdTimestampMessage
    lateinit var settings: ByteArray


    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x3d)

        out.write(psessionId)

        out.write(groupId)

        out.write(game)

        out.write(settings)

        out.write(0)
        super.writeTo(out)
    }

    companion object
}
