package unnamed

/** Logger is LogDispatcher under its other name (same logWarning/logError). */
typealias Logger = LogDispatcher
