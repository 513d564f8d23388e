/*
 * Writes levelCurveIndex, then gameId, then a zero tag, and reads them back in that same order,
 * skipping tagged fields until the zero.
 */
package unnamed

import plato.lib.common.POOPInput

open class GameLevelRequest : PoopSerializable {
    lateinit var gameId: String
    lateinit var levelCurveIndex: VersionId
    /**
     * Both lateinit fields must be set first, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override fun writeTo(out: PoopOutput) {
        out.writeObject(levelCurveIndex)
        out.writeString(gameId)
        out.writeInt(0);
    }

    open fun readFrom(input: POOPInput) {
        levelCurveIndex = VersionId.parse(input)
        gameId = input.readString()
        var tag = input.readLong().toInt();
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt();
        }
    }

    companion object {
        fun read(input: POOPInput): GameLevelRequest {
            val out: GameLevelRequest = GameLevelRequest()
            out.readFrom(input)
            return out
        }
    }
}
