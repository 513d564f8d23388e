/*
 * Writes two optional lists as tagged fields after a header value and reads them back by tag
 * before delegating to the parent class.
 */
package unnamed

import plato.lib.common.POOPInput

open class ListMessage : VersionedIdListUpdate() {
	var stringList: StringList? = null
	var uuidList: IdList? = null

	override fun writeTo(out: PoopOutput) {
		out.writeLong(45L)
		if (stringList != null) {
			out.writeLong(5L)
			out.writeWithLength(stringList as StringList)
		}
		if (uuidList != null) {
			out.writeLong(9L)
			out.writeWithLength(uuidList as IdList)
		}
		out.writeInt(0)
		super.writeTo(out)
	}

	override fun read(input: POOPInput) {
		var tag = input.readLong()
		// The bits above the low two pick the field: tag 5 gives 1 (string list) and tag 9 gives 2
		// (id list), and any tag below 4 ends the loop.
		while (tag.toInt() shr 2 != 0) {
			when (tag.toInt() shr 2) {
				1 -> {
					tag = input.readLong()
					stringList = StringList.read(input)
				}
				2 -> {
					tag = input.readLong()
					uuidList = IdList.read(input)
				}
				else -> {
					input.skip(tag.toInt())
				}
			}
			tag = input.readLong()
		}
		super.read(input)
	}

	companion object {

	}
}
