/*
 * Base for pool events that carry a public group id and a counter. Its fields and a zero
 * terminator come before the PoolEvent data. Subclasses write their own block before calling this
 * writeTo, so reads must follow the same order.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class PublicGroupBase : PoolEvent() {
  lateinit var publicGroupId: VersionId
  var counter: Long = -1L

  override fun writeTo(out: PoopOutput) {
    out.write(publicGroupId)
    out.write(counter)
    out.write(0)
    super.writeTo(out)
  }

  override fun read(input: POOPInput) {
    publicGroupId = VersionId.parse(input)
    counter = input.h()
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
