/*
 * Detects taps on empty space in a RecyclerView. A down outside any child records its position. A
 * later up outside any child, within 30 units of that position on both axes, calls the provider
 * and consumes the up. Touches over children pass through and clear the record.
 */
package com.belberix.ui.recyclerview

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import unnamed.ResultProvider

internal class EmptyAreaTouchListener(private val onEmptyAreaClick: ResultProvider<Unit>): RecyclerView.OnItemTouchListener {

  /**
   * A sentinel that means no down position is recorded.
   */
  private val unsetCoordinate = -1F
  private val touchSlop = 30F

  private var downX = unsetCoordinate
  private var downY = unsetCoordinate

  override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {

    // Events over a child pass through untouched; a down, lift or cancel there clears any recorded down position.
    val childView = recyclerView.findChildViewUnder(event.x, event.y)

    if(childView != null){

      //Child view is targeted
      if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL){
        downX = unsetCoordinate
        downY = unsetCoordinate
      }
      return false

    }else{

      if (event.action == MotionEvent.ACTION_DOWN){

        downX = event.x
        downY = event.y

      }else if (event.action == MotionEvent.ACTION_UP){

        // An up with no prior empty-area down, such as a drag that began on a child, never counts
        // as a tap.
        if(downX != unsetCoordinate && downY != unsetCoordinate){

          val xDiff = abs(downX - event.x)
          val yDiff = abs(downY - event.y)

          // Example: a down at (100, 200) and an up at (120, 225) give diffs of 20 and 25, so the
          // tap fires. An up at (130, 200) gives 30, so it does not.
          if(xDiff < touchSlop && yDiff < touchSlop){
            onEmptyAreaClick.produce()
            downX = unsetCoordinate
            downY = unsetCoordinate
            // Returning true claims the up, so the RecyclerView does not handle it itself.
            return true
          }
        }

        downX = unsetCoordinate
        downY = unsetCoordinate

      }else if (event.action == MotionEvent.ACTION_CANCEL){

        downX = unsetCoordinate
        downY = unsetCoordinate

      }else{

        //Do nothing for now, wait for a finger to lift off

      }

      return false
    }
  }

  override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {}

  override fun onRequestDisallowInterceptTouchEvent(activated: Boolean) {}
}
