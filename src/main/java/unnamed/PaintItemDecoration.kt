/*
 * Base for item decorations that draw with one Paint, which createPaint builds from a colour and
 * stroke width.
 */
package unnamed

import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

abstract class PaintItemDecoration : RecyclerView.ItemDecoration() {
    protected var paint: Paint? = null

    protected val strokeInset: Int
        get() {
            val strokeWidth = paint?.strokeWidth ?: 0f
            val halfStrokeWidth = (strokeWidth / 2).toInt()
            return if (halfStrokeWidth > 0) halfStrokeWidth else if (strokeWidth > 0) 1 else 0
        }

    fun createPaint(color: Int, strokeWidth: Int) {

        val paint = Paint()
        paint.color = color
        paint.strokeWidth = strokeWidth.toFloat()
        this.paint = paint

    }

}
