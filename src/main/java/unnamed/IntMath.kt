package unnamed

object IntMath {

    /**
     * Example: floorMod(-7, 3): -7 % 3 is -1, which gives 2. y = 0 throws ArithmeticException.
     */
    fun floorMod(x: Int, y: Int): Int {
        val mod = x % y
        // shift a negative remainder by y
        return if (mod < 0) mod + y else mod
    }

    /**
     * Example: start 1, end 10, step 4 gives 1, 5, 9, so 9. Start 10, end 1, step -4 gives 2.
     */
    fun lastProgressionValue(start: Int, end: Int, step: Int): Int {
        // last value reached from start towards end with the given step
        @Suppress("ConvertTwoComparisonsToRangeCheck")
        return when {
            step > 0 -> when {
                start < end -> end - progressionDifferenceMod(end, start, step)
                else -> end
            }
            step < 0 -> when {
                start > end -> end + progressionDifferenceMod(start, end, -step)
                else -> end
            }
            else -> throw IllegalArgumentException("Step is zero.")
        }
    }

    /**
     * Reducing each operand first keeps the subtraction within (-step, step), so it cannot
     * overflow.
     */
    private fun progressionDifferenceMod(a: Int, b: Int, step: Int) =
        floorMod(floorMod(a, step) - floorMod(b, step), step)
}
