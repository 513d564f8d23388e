package unnamed

class LengthThreshold(val threshold: Int) {

    /**
     * Returns whether the average text length of [items] exceeds [threshold].
     */
    fun exceedsAverageLength(items: List<TextWithTime>): Boolean {
        val textLength = items.sumBy { it.text.length }
        // Integer division truncates: lengths 3 and 4 average 3. An empty list divides by zero.
        return (textLength / items.size) > threshold
    }
}
