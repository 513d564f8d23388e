package unnamed

/** The event of parse-table slot 0x45: AckMessage, which writes 69. */
typealias ExtraMessage69 = AckMessage
