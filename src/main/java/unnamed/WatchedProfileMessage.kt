/*
 * Writes tag 20, the watched event and the profile version, a 0 terminator, and then the parent's
 * fields. Both properties must be set first, or accessing them throws.
 */
package unnamed

open class WatchedProfileMessage : AbstractPoopMessage() {
    lateinit var watched: BasePoopEvent
    lateinit var profileVersion: VersionId

    override fun writeTo(output: PoopOutput) {
        output.writeLong(20)
        val watched = watched
        output.writeObject(watched)
        val profileVersion = profileVersion
        output.writeObject(profileVersion)

        output.writeInt(0)

        super.writeTo(output)
    }

    companion object
}
