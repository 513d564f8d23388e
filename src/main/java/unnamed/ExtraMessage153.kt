package unnamed

/** The event of parse-table slot 0x99: EmptyPoopMessage, which writes 0x99. */
typealias ExtraMessage153 = EmptyPoopMessage
