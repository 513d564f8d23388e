/*
 * Records one user's state being changed by another user. write emits both ids and the new state
 * in a fixed order, then a zero terminator, and read parses them in that same order.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

public class UserStateChange: PoopSerializable {
	public lateinit var affectedPublicUserId: VersionId
	public lateinit var agentPublicUserId: VersionId
	public lateinit var newState: UserState


	@Throws(IOException::class)
	override fun write(out: PoopOutput) {
		out.writeObject(affectedPublicUserId)

		out.writeObject(agentPublicUserId)

		out.writeObject(newState)

		out.writeInt(0)  // no more fields in this object
	}

	@Throws(IOException::class)
	fun read(input: POOPInput) {
		affectedPublicUserId = VersionId.parse(input)

		agentPublicUserId = VersionId.parse(input)

		newState = UserState.read(input)

		// Any extra tagged fields are skipped until tag 0.
		var tag = input.readLong()
		while (tag.toInt() != 0) {
			input.handleUnknownTag(tag.toInt())

			tag = input.readLong()
		}

	}
	companion object {
		@Throws(IOException::class)
		fun read(input: POOPInput): UserStateChange {
			val result = UserStateChange()
			result.read(input)
			return result
		}
	}

}
