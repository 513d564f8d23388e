/*
 * Event carrying a version, four required URIs and three optional values. It is written after a
 * leading long and read back field by field, and the remaining input is then handed to the parent
 * event.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class UploadUrisPacket : PoolEvent() {

    lateinit var version: VersionId
    lateinit var profileUploadUri: String
    lateinit var profileDownloadUri: String
    lateinit var reportUploadUri: String
    lateinit var gameDownloadUri: String
    /**
     * -1 marks an absent limit: writeTo omits it, and read leaves it at -1 when no tag arrives.
     */
    var sizeLimit: Long = -1L
    var reportUserUri: String? = null
    var assetDownloadUri: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(24L)
        out.writeObject(version)
        out.writeString(profileUploadUri)
        out.writeString(profileDownloadUri)
        out.writeString(reportUploadUri)
        out.writeString(gameDownloadUri)
        // Optional tags 4, 10 and 14 shift right by 2 to 1, 2 and 3, the cases read matches; null
        // or -1 values are not written.
        if (sizeLimit != -1L) {
            out.writeLong(4L)
            out.writeLong(sizeLimit)
        }
        if (reportUserUri != null) {
            out.writeLong(10L)
            out.writeString(reportUserUri!!)
        }
        if (assetDownloadUri != null) {
            out.writeLong(14L)
            out.writeString(assetDownloadUri!!)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        profileUploadUri = input.readString()
        profileDownloadUri = input.readString()
        reportUploadUri = input.readString()
        gameDownloadUri = input.readString()
        // Optional fields, keyed by tag >> 2, until the end marker
        var token = input.readLong().toInt()
        // Unknown tags are skipped; a token of 0 to 3 ends the loop, and the parent's fields
        // follow.
        while (token shr 2 != 0) {
            when (token shr 2) {
                1 -> sizeLimit = input.readLong()
                2 -> reportUserUri = input.readString()
                3 -> assetDownloadUri = input.readString()
                else -> input.skipField(token)
            }
            token = input.readLong().toInt()
        }
        super.read(input)
    }

    companion object
}
