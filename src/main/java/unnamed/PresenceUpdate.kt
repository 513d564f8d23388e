/*
 * Writes type value 49, then the start and end times and a zero terminator, followed by the
 * parent's fields.
 */
package unnamed

import java.io.IOException

public class PresenceUpdate: PublicGroupRequest() {
	public var startTime: Long = -1
	public var endTime: Long = -1

	@Throws(IOException::class)
	override fun writeTo(out: PoopOutput) {
		out.writeLong(49)

		out.writeLong(startTime)

		out.writeLong(endTime)

		out.writeInt(0)  // no more fields in this object

		super.writeTo(out)
	}

	companion object

}
