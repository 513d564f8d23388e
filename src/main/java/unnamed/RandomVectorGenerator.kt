package unnamed

import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * A class which generates random vectors.
 */
class RandomVectorGenerator(private val random: Random) {

    /**
     * The angle of the vector, in radians. This may be freely reassigned.
     */
    var angle: Double = 0.0
        get() {
            val range = angleRange
            // Each read draws a fresh value; for example, angle 0 with range 3.14 gives a uniform
            // value in [0, 3.14).
            return if (range == null) {
                field
            } else {
                (range - field) * random.nextDouble() + field
            }
        }

    /**
     * If non-null, this means to select angles uniformly between this value and
     * [angle]. If null, this means to always use [angle].
     */
    var angleRange: Double? = null

    /**
     * The magnitude of the vector. Negative values are stored as zero. This may be freely reassigned.
     */
    var magnitude: Float = 0.0f
        get() {
            // Each read draws a fresh value; for example, magnitude 1 with range 3 gives a uniform
            // value in [1, 3).
            val range = magnitudeRange
            return if (range == null) {
                field
            } else {
                (range - field) * random.nextFloat() + field
            }
        }
        set(value) {
            field = if (value < 0f) 0f else value
        }

    /**
     * If non-null, this means to select magnitudes uniformly between this value and
     * [magnitude]. If null, this means to always use [magnitude].
     */
    private var magnitudeRange: Float? = null

    /**
     * Assigns a magnitude range. Negative values are stored as zero.
     */
    fun setMagnitudeRange(range: Float?) {
        magnitudeRange = if (range != null && range < 0f) 0f else range
    }

    /**
     * Returns a random vector. It is possible the magnitude will be zero.
     */
    public fun nextVector(): Vector {
        // Each getter is read once, because every read draws a new sample and both components must
        // share the same one.
        val magnitude = magnitude
        val angle = angle
        return Vector(
            magnitude * cos(angle).toFloat(),
            magnitude * sin(angle).toFloat()
        )
    }

}
