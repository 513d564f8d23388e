/*
 * Writes an optional name and an optional session token as tagged fields after a leading constant,
 * then a zero terminator and the PoolEvent data. read matches each tag by its value shifted right
 * by two.
 */
package unnamed

import plato.lib.common.POOPInput

class NamedToken : PoolEvent() {

  var name: String? = null
  var token: SessionToken? = null

  override fun writeTo(out: PoopOutput) {
    out.write(0x46L)
    name?.let {
      out.write(0x06L)
      out.write(it)
    }
    token?.let {
      out.write(0x09L)
      out.writeWithLength(it)
    }
    out.write(0)
    super.writeTo(out)
  }

  override fun read(input: POOPInput) {
    while (true) {
      val nextHeader = input.h().toInt()
      // 0x06 shr 2 is 1, which selects the name, and 0x09 shr 2 is 2, which selects the token.
      // Headers 1 to 3 also shift to 0, so they end the loop.
      when (nextHeader shr 2) {
        0x00 -> break
        0x01 -> name = input.f()
        0x02 -> {
          input.h() // skip the prefix written before a tagged value
          token = SessionToken.read(input)
        }
        else -> input.a(nextHeader)
      }
    }
    super.read(input)
  }

  companion object {

  }
}
