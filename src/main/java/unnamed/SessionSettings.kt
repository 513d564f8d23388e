/*
 * Serializes a version, a counted list of CatalogItem values and an optional label after a leading
 * constant, then a zero terminator and the PoolEvent data. read does not consume that constant and
 * starts at the version, then reads the rest in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

class SessionSettings : PoolEvent() {

  lateinit var version: VersionId
  var label: String? = null
  var items: Array<CatalogItem> = emptyArray()

  override fun writeTo(out: PoopOutput) {
    out.write(0x47L)
    out.write(version)

    out.write(items.size.toLong())

    for (item in items) {
      out.write(item)
    }

    label?.let {
      out.write(0x06L)
      out.write(it)
    }

    out.write(0)
    super.writeTo(out)
  }

  override fun read(input: POOPInput) {
    version = VersionId.parse(input)

    val itemsSize = input.h().toInt()
    items = Array(itemsSize) { CatalogItem.parse(input) }

    // read optional fields until the terminator, skipping unknown ones
    while (true) {
      val nextHeader = input.h().toInt()
      // The label tag 0x06 shifts to 1. Any header below 4 shifts to 0, which stops the loop.
      if (nextHeader shr 2 == 0) break

      when (nextHeader shr 2) {
        0x01 -> label = input.f()
        else -> input.a(nextHeader)
      }
    }
    super.read(input)
  }

  companion object {
  }
}
