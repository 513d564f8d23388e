package unnamed

/** ErrorLogger is LogDispatcher under its other name (logWarning/logError). */
typealias ErrorLogger = LogDispatcher
