/*
 * Adds an optional sequence number, user profile and group profile to an addressed message.
 * writeTo emits a leading number, then only the fields that are set, each behind a tag, then a
 * zero, then the inherited fields. read decodes the tags until a zero and then hands off to the
 * superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class ProfileInfoMessage : AddressedMessage() {
	fun getSequenceNumber2(): Long {
		return sequenceNumber2
	}

	/**
	 * -1 marks the sequence number as unset, so writeTo leaves it out.
	 */
	private var sequenceNumber2: Long = -1
	fun getUserProfile(): UserProfile? {
		return userProfile
	}

	private var userProfile: UserProfile? = null
	fun getGroupProfile(): NamedVersionPacket? {
		return groupProfile
	}

	private var groupProfile: NamedVersionPacket? = null
	override fun writeTo(out: PoopOutput) {
		out.writeLong(43)
		if (sequenceNumber2 != -1L) {
			out.writeLong(4)
			out.writeLong(sequenceNumber2)
		}
		if (userProfile != null) {
			out.writeLong(9)
			out.writeWithLength(userProfile!!)
		}
		if (groupProfile != null) {
			out.writeLong(13)
			out.writeWithLength(groupProfile!!)
		}
		out.writeInt(0)
		super.writeTo(out)
	}

	override fun read(input: POOPInput) {
		while (true) {
			// Each tag is shifted right by two to get its field number: 4 gives 1, 9 gives 2 and
			// 13 gives 3, matching the tags writeTo emits. For unknown fields, the whole tag is
			// passed to skip.
			val i = input.readLong().toInt()
			val field = i shr 2
			if (field == 0) break
			when (field) {
				1 -> sequenceNumber2 = input.readLong()
				2 -> {
					// embedded values are preceded by their length
					input.readLong()
					userProfile = UserProfile.parse(input)
				}
				3 -> {
					input.readLong()
					groupProfile = NamedVersionPacket.parse(input)
				}
				else -> input.skip(i)
			}
		}
		super.read(input)
	}

	companion object {}
}
