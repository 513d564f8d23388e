/*
 * Serializes a game version message: a header value, then the game id, timestamp and version, then
 * each optional tagged field only when it is set, then a zero terminator, and finally the parent
 * request's fields.
 */
package unnamed

open class GameVersionMessage : SequencedRequest() {
	lateinit var gameId: String
	var label: String? = null
	var uuids: IdList? = null
	var timestamp6: Long = -1
	var deadline: Long = -1
	lateinit var version: VersionId

	override fun writeTo(out: PoopOutput) {
		out.writeLong(91L)
		out.writeString(gameId)
		out.writeLong(timestamp6)
		out.writeObject(version)
		if (label != null) {
			out.writeLong(6L)
			out.writeString(label as String)
		}
		if (uuids != null) {
			out.writeLong(9L)
			out.writeWithLength(uuids as IdList)
		}
		if (deadline != -1L) {
			out.writeLong(12L)
			out.writeLong(deadline)
		}
		out.writeInt(0)
		super.writeTo(out)
	}

	companion object {

	}
}
