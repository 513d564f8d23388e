/*
 * Draws one horizontal line across the list's full width, level with the first child, using the
 * paint inherited from PaintItemDecoration. Nothing is drawn when that paint is null or the layout
 * manager is not a LinearLayoutManager.
 */
package unnamed

import android.graphics.Canvas
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TopLineDecoration: PaintItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val linePaint = paint

        if (linePaint != null) {
            // A line is drawn only while the first item is laid out
            val drawBorder = if (parent.layoutManager is LinearLayoutManager) {
                val layoutManager = parent.layoutManager as LinearLayoutManager
                if (layoutManager.findViewByPosition(0) != null)
                    parent.getChildAt(0)
                else
                    null

            } else {
                null
            }

            if (drawBorder != null) {
                // For example, child top 0, strokeInset 1.5 and topMargin 8 put the line at 9.5.
                val top = drawBorder.top + strokeInset + (drawBorder.layoutParams as RecyclerView.LayoutParams).topMargin.toFloat()
                c.drawLine(0f, top, parent.width.toFloat(), top, linePaint)
            }
        }
    }
}
