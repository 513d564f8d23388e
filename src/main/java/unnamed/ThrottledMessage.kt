package unnamed

/**
 * The reply NetworkUtils.startGame and acceptGame take as "throttled": a field-less event, the one
 * of parse-table slot 0x43.
 */
typealias ThrottledMessage = ExtraMessage67
