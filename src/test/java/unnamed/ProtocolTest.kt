/*
 * Round-trips protocol messages: each test lets a message serialize itself, or writes raw tokens
 * by hand through PoopOutput into an in-memory buffer. It then decodes the bytes with
 * BaseMessage.EventParser.parse over a POOPInput. The decoded object is cast to the expected
 * class, and its fields are compared with what was sent. The tests cover unset optional fields,
 * negative numbers, nested records and arrays, and fields the reader does not know, while an
 * unrecognized type id must raise POOPInput.UnknownEventException instead.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import plato.lib.common.POOPInput

/** Messages written through PoopOutput and read back through BaseMessage.EventParser.parse. */
class ProtocolTest {

    /**
     * Each call writes into a fresh buffer, so the returned bytes hold only what this lambda
     * wrote.
     */
    private fun bytes(write: (PoopOutput) -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        write(PoopOutput(buffer))
        return buffer.toByteArray()
    }

    private fun parse(data: ByteArray) = BaseMessage.EventParser.parse(POOPInput(ByteArrayInputStream(data)))

    /**
     * Each test casts this result, so a decoder that builds the wrong class fails with
     * ClassCastException rather than an assertion.
     */
    private fun roundTrip(message: BaseMessage) = parse(bytes { message.writeTo(it) })

    @Test
    fun optionalFieldsKeepTheirValuesAndAbsenceAndTheSequenceId() {
        val sent = NamedRequest().apply {
            plid = "alice"
            description = "picture-token"
            owner = VersionId().apply { major = 7; minor = -3 }
            sequenceId = 42
        }
        val read = roundTrip(sent) as NamedRequest
        assertEquals("alice", read.plid)
        // name was never set, so null here shows that an absent optional field stays absent rather
        // than coming back as an empty string.
        assertNull(read.name)
        assertEquals("picture-token", read.description)
        assertEquals(7L, read.owner!!.major)
        assertEquals(-3L, read.owner!!.minor)
        assertEquals(42L, read.sequenceId)
    }

    @Test
    fun unknownTypeIdThrows() {
        try {
            // The stream holds nothing but the type id 0x4B, and the exception must report that
            // same id as its type.
            parse(bytes { it.writeVarLong(0x4B) })
            fail()
        } catch (e: POOPInput.UnknownEventException) {
            assertEquals(0x4B, e.type)
        }
    }

    @Test
    fun unknownFieldsOfEachKindAreSkipped() {
        // Tags pack a field number above two kind bits. For example, 7 shl 2 or 2 is 30, field 7
        // of kind 2 (string), and 9 shl 2 is 36, field 9 of kind 0 (varint); tag 6 is field 1 as a
        // string and tag 4 is field 1 as a varint.
        val data = bytes {
            it.writeVarLong(0x1)
            // This is written untagged right after the type id, yet it is read back as plid, so
            // that field is positional.
            it.writeString("bob")
            it.writeTag(7 shl 2 or 2)      // unknown string field
            it.writeString("ignored")
            it.writeTag(8 shl 2 or 1)      // unknown length-prefixed object
            it.writeWithLength(VersionId().apply { major = 1; minor = 2 })
            it.writeTag(6)                 // name
            it.writeString("Bob")
            // Ends the first tagged section; the fields after it belong to the section that
            // carries sequenceId, which the second writeEnd closes.
            it.writeEnd()
            it.writeTag(9 shl 2)           // unknown varint field in the base section
            it.writeVarLong(-1)
            it.writeTag(4)
            it.writeVarLong(5)
            it.writeEnd()
        }
        val read = parse(data) as NamedRequest
        assertEquals("bob", read.plid)
        assertEquals("Bob", read.name)
        assertEquals(5L, read.sequenceId)
    }

    private fun id(major: Long, minor: Long) = VersionId().apply { this.major = major; this.minor = minor }

    @Test
    fun eventWithNestedRecordsKeepsEachRecord() {
        val group = GroupListEntry().apply {
            publicGroupId = id(1, 2)
            name = "Chess club"
            description = "d"
            profilePictureToken = "pt"
            tags = arrayOf("en", "chess")
            hidden = true
            members = arrayOf(StoredBlobMessage().apply { this.id = "m1"; timestamp = 9 })
            version = 3
            membership = UserState().apply { value = 2 }
        }
        val sent = VersionedEntries().apply { version = id(5, 6); entries = arrayOf(group, GroupListEntry().apply {
            publicGroupId = id(3, 4); name = "Second"; description = ""; profilePictureToken = "" }) }
        val read = roundTrip(sent) as VersionedEntries
        assertEquals(6L, read.version.minor)
        assertEquals(2, read.entries.size)
        val first = read.entries[0]
        assertEquals(2L, first.publicGroupId.minor)
        assertEquals("Chess club", first.name)
        assertArrayEquals(arrayOf("en", "chess"), first.tags)
        assertTrue(first.hidden)
        assertEquals("m1", first.members.single().id)
        assertEquals(3L, first.version)
        assertEquals(2L, first.membership!!.value)
        assertNull(first.acl)
        assertEquals("Second", read.entries[1].name)
        assertNull(read.entries[1].membership)
    }

    @Test
    fun idListsKeepTheirOrderAndOptionalParts() {
        val sent = ListMessage().apply {
            version = id(0, 1)
            flag = true
            ids = arrayOf(id(10, 11), id(-1, 12))
            extraId = id(20, 21)
            uuidList = IdList().apply { ids = arrayOf(id(30, 31)) }
        }
        val read = roundTrip(sent) as ListMessage
        assertTrue(read.flag)
        assertEquals(listOf(11L, 12L), read.ids.map { it.minor })
        assertEquals(-1L, read.ids[1].major)
        assertEquals(21L, read.extraId!!.minor)
        assertEquals(31L, read.uuidList!!.ids.single().minor)
        assertNull(read.stringList)
    }
}
