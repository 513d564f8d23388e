/*
 * Holds a two-part version written as raw longs and ended by a zero terminator; read skips further
 * tagged data, and parse returns a freshly read instance.
 */
package unnamed

import plato.lib.common.POOPInput

open class VersionId : PoopSerializable {
	var major: Long = -1
	var minor: Long = -1

	override fun write(out: PoopOutput) {
		out.writeRawLong(major)
		out.writeRawLong(minor)
		out.writeInt(0)
	}

	open fun read(input: POOPInput) {
		major = input.readRawLong()
		minor = input.readRawLong()
		var tag = input.readLong()
		while (tag.toInt() != 0) {
				input.skip(tag.toInt())
				tag = input.readLong()
		}
	}

	companion object {
		fun parse(input: POOPInput): VersionId {
			val versionId = VersionId()
			versionId.read(input)
			return versionId
		}
	}
}
