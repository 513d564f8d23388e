/*
 * Draws a full-width horizontal line under the visible children of a RecyclerView that uses a
 * LinearLayoutManager, with the inherited paint; nothing is drawn when paint is null or another
 * layout manager is set.
 */
package unnamed

import android.graphics.Canvas
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration : PaintItemDecoration() {

    var skipFirst: Boolean = false

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val paint = paint ?: return

        val lm = parent.layoutManager
        val layoutManager: LinearLayoutManager? = if (lm is LinearLayoutManager) lm else null

        if (layoutManager != null) {
            val hasItems = layoutManager.findViewByPosition(0) != null
            // Drawing starts at child 1, skipping the top child, only when skipFirst is true and
            // position 0 is laid out.
            var i = if (!skipFirst || !hasItems) 0 else 1
            val childCount = parent.childCount
            while (i < childCount) {
                val child = parent.getChildAt(i)
                val isLast = i == parent.childCount - 1
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams

                // The line sits at the child's bottom plus its bottom margin, and only the last
                // child's line is raised by strokeInset, e.g. bottom 200, margin 4, inset 2 gives
                // 202.
                val y = child.bottom + layoutParams.bottomMargin - if (isLast) strokeInset else 0

                canvas.drawLine(0f, y.toFloat(), parent.width.toFloat(), y.toFloat(), paint)
                i++
            }
        }
    }
}
