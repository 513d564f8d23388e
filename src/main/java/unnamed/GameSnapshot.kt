/*
 * Carries an IdTimestampMessage, a settings byte array, a member list, a revision and three
 * optional fields ahead of the GameSessionPacket data. writeTo emits a leading constant and the
 * fixed fields, then each non-null optional as a tag followed by its value, then a zero marker and
 * the superclass data. read parses the fixed fields in the same order, decodes optionals by the
 * tag's field number and finishes with super.read.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GameSnapshot : GameSessionPacket() {

    lateinit var game: IdTimestampMessage

    lateinit var settings: ByteArray

    var label: String? = null ////--- TAG 6

    var groupId: VersionId? = null ////--- TAG 9

    var groupProfile: NamedVersionPacket? = null ////--- TAG 13

    var members: Array<GameMember> = emptyArray()


    /**
     * Defaults to -1 and, unlike the nullable fields, is always written.
     */
    var revision: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(60)
        poopOutput.writeObject(game)

        poopOutput.writeByteArray(settings)
        poopOutput.writeLong(members.size.toLong())

        for (i in members.indices) {
            poopOutput.writeObject(members[i])
        }

        poopOutput.writeLong(revision)

        label?.let {
            poopOutput.writeLong(6L)
            poopOutput.writeString(it)
        }

        groupId?.let {
            poopOutput.writeLong(9L)
            poopOutput.writeSizedObject(it)
        }

        groupProfile?.let {
            poopOutput.writeLong(13L)
            poopOutput.writeSizedObject(it)
        }
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        this.game = IdTimestampMessage.fromInput(poopInput)
        this.settings = poopInput.readByteArray()

        val count = poopInput.readLong()
        if (count < 0L || count > Int.MAX_VALUE) {
            throw IOException("Invalid member count: $count")
        }
        val readMembers = ArrayList<GameMember>()
        for (i in 0 until count.toInt()) {
            readMembers.add(GameMember.create(poopInput))
        }
        this.members = readMembers.toTypedArray()

        this.revision = poopInput.readLong()

        // Optional fields: field number in the upper bits of the tag, 0 ends the list
        var tag: Int = poopInput.readLong().toInt()
        // Shifting drops the two low bits, so tag 6 gives 1 (label), 9 gives 2 (groupId) and 13
        // gives 3 (groupProfile). Any tag from 0 to 3 gives 0 and ends the loop.
        var tagId: Int = tag shr 2
        while (tagId != 0) {
            when {
                (tagId != 1) && (tagId != 2) && (tagId == 3) -> {
                    poopInput.readLong()
                    groupProfile = NamedVersionPacket.parse(poopInput)
                }
                tagId == 2 -> {
                    poopInput.readLong()
                    groupId = VersionId.parse(poopInput)
                }
                tagId == 1 -> {
                    label = poopInput.readString()
                }
                else -> {
                    // Unknown field numbers pass the whole tag, not the shifted id, to skipField.
                    poopInput.skipField(tag)
                }
            }

            tag = poopInput.readLong().toInt()
            tagId = tag shr 2
        }

        super.read(poopInput)
    }

    companion object
}
