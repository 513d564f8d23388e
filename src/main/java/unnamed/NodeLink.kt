/*
 * Writes a required node id, then optional parent and child ids as tagged fields written with
 * writeWithLength, then a zero terminator. read parses the same layout, and it is open so
 * subclasses can override it.
 */
package unnamed

import plato.lib.common.POOPInput

open class NodeLink : PoopSerializable {

  lateinit var node: VersionId
  var parentId: VersionId? = null
  var childId: VersionId? = null

  override fun write(out: PoopOutput) {
    out.write(node)

    parentId?.let {
      out.write(0x05L)
      out.writeWithLength(it)
    }

    childId?.let {
      out.write(0x09L)
      out.writeWithLength(it)
    }
    out.write(0x00)
  }

  open fun read(input: POOPInput) {
    node = VersionId.parse(input)
    while (true) {
      val nextHeader = input.h().toInt()
      // Tags are matched after shifting right by two: 0x05 gives 1, which selects the parent, and
      // 0x09 gives 2, which selects the child.
      when (nextHeader shr 2) {
        0x00 -> break
        0x01 -> {
          input.h() // skip the prefix written before a tagged value
          parentId = VersionId.parse(input)
        }
        0x02 -> {
          input.h() // skip the prefix written before a tagged value
          childId = VersionId.parse(input)
        }
        else -> input.a(nextHeader)
      }
    }
  }

  companion object {

  }
}
