package unnamed

class MessageRateLimiter(private val minCount: Int, private val minIntervalMillis: Long) {

    private fun averageIntervalMillis(list: List<TextWithTime>): Long {
        // Lists shorter than minCount return -1, meaning "not enough data".
        if (list.size >= minCount) {
            var intervalSum: Long = 0
            var i = 0
            while (i + 1 < list.size) {
                intervalSum += list[i + 1].timeSent - list[i].timeSent
                i++
            }

            // The interval sum is divided by the interval count, for example times 0, 100, 200, 300
            // give 300 / 3 = 100.
            return intervalSum / maxOf(list.size - 1, 1)
        } else {
            return -1
        }
    }

    /**
     * Checks if recent messages are sent too fast.
     *
     * @param items the list of recent messages
     * @return true if rate exceeded
     */
    fun isRateExceeded(items: List<TextWithTime>): Boolean {
        val averageIntervalMillis = averageIntervalMillis(items)

        // Too few messages never count as exceeded.
        return averageIntervalMillis != -1L && averageIntervalMillis < minIntervalMillis
    }

}
