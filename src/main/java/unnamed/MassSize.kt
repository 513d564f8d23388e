/*
 * Pairs a size in dp with a mass that must be nonzero. toPixels scales by the system density, so
 * 10 dp at density 2.0 gives 20 px.
 */
package unnamed

import android.content.res.Resources

data class MassSize(
    val sizeInDp: Int,
    val mass: Float = 5f
) {
    init {
        if (mass == 0f) {
            throw IllegalArgumentException("mass=$mass must be != 0")
        }
    }

    fun toPixels(): Float {
        return sizeInDp.toFloat() * Resources.getSystem().displayMetrics.density
    }

    override fun toString(): String {
        return "Size(sizeInDp=$sizeInDp, mass=$mass)"
    }
}
