/*
 * Mutable 2D float vector whose operations change it in place and return nothing.
 */
package unnamed

data class Vector(
        var x: Float = 0.0f,
        var y: Float = 0.0f
) {

    fun add(v: Vector) {
        x += v.x
        y += v.y
    }

    fun multiply(f: Float) {
        x *= f
        y *= f
    }

    fun divide(f: Float) {
        x /= f
        y /= f
    }
}
