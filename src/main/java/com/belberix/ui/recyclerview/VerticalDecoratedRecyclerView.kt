/*
 * A vertical list view that can add painted divider decorations and stack short content at its
 * bottom. Divider color and thickness are read from resources each time a decoration is built.
 * setBottomAlignedEnabled must be called before setLayoutManager, because the flag takes effect
 * only inside that override.
 */
package com.belberix.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import androidx.core.content.ContextCompat
import unnamed.DividerItemDecoration
import unnamed.PaintItemDecoration
import unnamed.TopLineDecoration

class VerticalDecoratedRecyclerView : RecyclerView {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


  /**
   * Resolved on each access rather than stored once.
   */
  private val dividerLineColor: Int
    get() = ContextCompat.getColor(context, R.color.divider_line_color)

  private val dividerLineWidth: Int
    get() = resources.getDimensionPixelSize(R.dimen.divider_height)


  private var bottomAligned = false

  /** Items too few to fill the view sit at its bottom (applied to the LinearLayoutManager set next). */
  fun setBottomAlignedEnabled() {
    bottomAligned = true
  }

  override fun setLayoutManager(layout: LayoutManager?) {
    // Only a LinearLayoutManager or a subclass gets stackFromEnd; any other manager is set
    // unchanged.
    if (bottomAligned && layout is LinearLayoutManager) layout.stackFromEnd = true
    super.setLayoutManager(layout)
  }

  fun addDividerDecoration() {

    val topLineDecoration: PaintItemDecoration = TopLineDecoration()
    topLineDecoration.createPaint(dividerLineColor, dividerLineWidth)
    addItemDecoration(topLineDecoration)
  }

  /**
   * Each call adds a new decoration alongside any already added.
   */
  fun setItemDecorator(shouldSkipFirst: Boolean = true) {

    val itemDecorator = DividerItemDecoration()
    itemDecorator.createPaint(dividerLineColor, dividerLineWidth)
    itemDecorator.skipFirst = shouldSkipFirst
    addItemDecoration(itemDecorator)
  }
}
