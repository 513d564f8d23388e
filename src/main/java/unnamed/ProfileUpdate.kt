/*
 * Writes type value 95, the profile object and a zero terminator, then the parent's fields;
 * profile must be set first.
 */
package unnamed

import java.io.IOException

public class ProfileUpdate: PoopRequestBase() {
	public lateinit var profile: NameMessage


	@Throws(IOException::class)
	override fun writeTo(out: PoopOutput) {
		out.writeLong(95)

		out.writeObject(profile)

		out.writeInt(0) // no more fields in this object

		super.writeTo(out)
	}

	companion object

}
