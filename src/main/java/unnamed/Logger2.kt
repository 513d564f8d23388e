package unnamed

/** Logger2 is LogDispatcher under its other name (same logWarning/logError). */
typealias Logger2 = LogDispatcher
