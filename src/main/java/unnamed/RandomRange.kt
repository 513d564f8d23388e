/*
 * Yields random floats per axis between a settable minimum and an optional maximum, drawing from
 * the supplied Random.
 */
package unnamed

import java.util.Random

class RandomRange(val random: Random) {
    var minX: Float = 0f
    var maxX: Float? = null
    var minY: Float = 0f
    var maxY: Float? = null

    /**
     * With a null max, the result is exactly minX. Otherwise, min 2, max 6 and a draw of 0.5 give
     * 4.
     */
    fun nextX(): Float {
        return maxX?.let { max ->
            minX + random.nextFloat() * (max - minX)
        } ?: minX
    }

    fun nextY(): Float {
        return maxY?.let { max ->
            minY + random.nextFloat() * (max - minY)
        } ?: minY
    }

    fun setXRange(min: Float, max: Float?) {
        minX = min
        maxX = max
    }

    fun setYRange(min: Float, max: Float?) {
        minY = min
        maxY = max
    }
}
