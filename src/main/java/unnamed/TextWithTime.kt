package unnamed

/**
 * A sent text and the time it was sent (ms), as SpamScreener records them for MessageRateLimiter
 * and LengthThreshold.
 */
class TextWithTime(val text: String, val timeSent: Long)
