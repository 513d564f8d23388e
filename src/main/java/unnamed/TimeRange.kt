/*
 * Serializes a start time and an end time after a leading constant, then a zero terminator and the
 * PoolEvent data. read begins at startTime, so the constant must already have been consumed before
 * it is called.
 */
package unnamed

import plato.lib.common.POOPInput

class TimeRange : PoolEvent() {
  var startTime: Long = -1L
  var endTime: Long = -1L

  override fun writeTo(out: PoopOutput) {
    out.write(0x4aL)
    out.write(startTime)
    out.write(endTime)
    out.write(0)
    super.writeTo(out)
  }

  override fun read(input: POOPInput) {
    startTime = input.h()
    endTime = input.h()
    // skip unknown fields up to the terminator
    while (true) {
      val nextHeader = input.h().toInt()
      if (nextHeader == 0) break
      input.a(nextHeader)
    }
    super.read(input)
  }

  companion object {

  }
}
