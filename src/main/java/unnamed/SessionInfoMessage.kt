/*
 * Serializes a session's id, start time and end time as three untagged longs, followed by an
 * optional tagged display name and a zero terminator. readFrom reads the same layout back, and
 * parse wraps it in a new instance.
 */
package unnamed

import plato.lib.common.POOPInput

open class SessionInfoMessage : PoopSerializable {
	/**
	 * All three numbers default to -1, and unlike the name they are always written, even while
	 * still -1.
	 */
	private var sessionId: Long = -1
	private var startTime: Long = -1
	private var endTime: Long = -1
	private var displayName: String? = null



	fun getSessionId(): Long {
		return sessionId
	}

	fun getEndTime(): Long {
		return endTime
	}

	fun getStartTime(): Long {
		return startTime
	}

	fun getDisplayName(): String? {
		return displayName
	}

	override fun writeTo(out: PoopOutput) {
		out.writeLong(sessionId)
		out.writeLong(startTime)
		out.writeLong(endTime)
		if (displayName != null) {
			out.writeLong(6)
			out.writeString(displayName!!)
		}
		out.writeInt(0)
	}

	fun readFrom(input: POOPInput) {
		sessionId = input.readLong()
		startTime = input.readLong()
		endTime = input.readLong()
		while (true) {
			val i = input.readLong().toInt()
			// The tag 6 written for displayName shifts right by two to field 1. Any other nonzero
			// field is skipped by passing the whole tag to skip.
			val field = i shr 2
			if (field == 0) return
			when (field) {
				1 -> displayName = input.readString()
				else -> input.skip(i)
			}
		}
	}

	companion object {
		fun parse(input: POOPInput): SessionInfoMessage {
			val message = SessionInfoMessage()
			message.readFrom(input)
			return message
		}
	}
}
