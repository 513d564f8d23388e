/*
 * Serializes an array of VersionId values as a count, the ids and a zero terminator, and reads
 * them back in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

class IdList : PoopSerializable {

  var ids: Array<VersionId> = emptyArray()

  override fun write(out: PoopOutput) {
    out.write(ids.size.toLong())
    for (id in ids) {
      out.write(id)
    }
    out.write(0)
  }

  fun read(input: POOPInput) {
    // A size of zero gives an empty array, while a negative size makes the Array constructor
    // throw.
    val size = input.h().toInt()
    ids = Array(size) { VersionId.parse(input) }
    // skip unknown fields up to the terminator
    while (true) {
      val nextHeader = input.h().toInt()
      if (nextHeader == 0x00) break
      input.a(nextHeader)
    }
  }

  companion object {

    fun read(input: POOPInput): IdList {
      val idList = IdList()
      idList.read(input)
      return idList
    }
  }
}
