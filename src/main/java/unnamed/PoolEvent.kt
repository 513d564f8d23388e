package unnamed

/** The server-to-client message base under the name that its event classes use. */
typealias PoolEvent = BaseMessage
