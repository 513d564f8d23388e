/*
 * A RecyclerView that reports taps on empty space by registering a touch listener that calls the
 * given provider.
 */
package com.belberix.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import unnamed.ResultProvider

class ClickableRecyclerView : RecyclerView {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  fun setOnEmptyAreaClickListener(onEmptyAreaClick: ResultProvider<Unit>) {
    // Each call adds a further listener, and earlier ones are not removed.
    addOnItemTouchListener(EmptyAreaTouchListener(onEmptyAreaClick))
  }
}
