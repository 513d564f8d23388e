/*
 * Serializes a sequence number and an array of longs as the sequence, a count, the items and a
 * zero terminator. read restores them in that order, then passes over any values before the
 * terminator.
 */
package unnamed

import plato.lib.common.POOPInput

class SequencedAllowList : PoopSerializable {

  var sequence: Long = -1
  /**
   * Because this is lateinit, write throws if allow was never assigned by read or by the caller.
   */
  lateinit var allow: LongArray

  override fun write(out: PoopOutput) {
    out.write(sequence)
    out.write(allow.size.toLong())
    for (item in allow) {
      out.write(item)
    }
    out.write(0)
  }

  fun read(input: POOPInput) {
    sequence = input.h()
    val numItems = input.h().toInt()
    allow = LongArray(numItems) { input.h() }
    // skip unknown fields up to the terminator
    while (true) {
      val nextHeader = input.h().toInt()
      if (nextHeader == 0) break
      input.a(nextHeader)
    }
  }

  companion object {

    fun read(input: POOPInput): SequencedAllowList {
      val allowList = SequencedAllowList()
      allowList.read(input)
      return allowList
    }
  }
}
