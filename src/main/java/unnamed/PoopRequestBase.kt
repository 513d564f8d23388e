package unnamed

/** A request that waits for its reply, under the name that its request classes use. */
typealias PoopRequestBase = SequencedRequest
