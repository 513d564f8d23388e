package unnamed

open class WatchedProfileMessage : AbstractPoopMessage() {
    lateinit var watched: BasePoopEvent
    lateinit var profileVersion: VersionId

    /**
     * Both lateinit properties must be set before write, or it throws.
     */
    override fun write(output: PoopOutput) {
        output.writeLong(20)
        val watched = watched
        output.writeEvent(watched)
        val profileVersion = profileVersion
        output.writeId(profileVersion)

        output.writeInt(0)

        super.write(output)
    }

    companion object
}
