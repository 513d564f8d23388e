/*
 * Builds a game seat as a RelativeLayout holding a border View with the avatar image above it. The
 * seat is placed and sized from a centre point and a radius. The constructor styles the text
 * views, assigns a generated id, adds the children and calls applySeatLayout, which callers can
 * call again to move or resize the seat.
 */
package unnamed

import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.GameView
import com.belberix.ui.full.MainActivity

/**
 * A player's seat view: an avatar drawn over its border, placed at a given location.
 */
class SeatView(
    context: Context, radius: Int, location: Point, idLayout: GameView.ProfileLayout.Direction) : RelativeLayout(context) {
    var container: LinearLayout? = null
    var seat: Int = 0
    var player: SimpleDraweeView = SimpleDraweeView(context)
    var border: View = View(context)
    var name: TextView = TextView(context)
    var bluePill: TextView = TextView(context)
    var onlineStatus: RelativeLayout = RelativeLayout(context)

    var idLayout: GameView.ProfileLayout.Direction = idLayout

    init {

        name.typeface = MainActivity.Fonts.instance.semiboldFont
        bluePill.typeface = MainActivity.Fonts.instance.regularFont

        // View.generateViewId returns a value that does not clash with ids from resources.
        val avatarId = View.generateViewId()
        setId(avatarId)
        gravity = Gravity.CENTER
        // The border is added first, so the avatar added after it draws on top.
        addView(border)
        addView(player)
        applySeatLayout(radius, location)
    }


    /** Centres the view on [point] and sizes the avatar and border to twice [radius]; params are only replaced when they change. */
    fun applySeatLayout(radius: Int, point: Point) {
        val newLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val width = radius * 2
        val newBorderParams = RelativeLayout.LayoutParams(width, width)

        // Example: radius 40 at point (100, 200) gives marginStart 60, topMargin 160 and an 80 by
        // 80 avatar and border, centring the seat on the point.
        newLayoutParams.marginStart = point.x - radius
        newLayoutParams.topMargin = point.y - radius

        val layoutParams = layoutParams as RelativeLayout.LayoutParams?
        val borderParams = player.layoutParams as RelativeLayout.LayoutParams?

        if (layoutParams == null || layoutParams.marginStart != newLayoutParams.marginStart || layoutParams.topMargin != newLayoutParams.topMargin) {
            setLayoutParams(newLayoutParams)
        }
        // Border and avatar share one params object, so checking the avatar's width covers both.
        // Width equals height, so the width alone detects a radius change.
        if (borderParams == null || borderParams.width != newBorderParams.width) {
            player.layoutParams = newBorderParams
            border.layoutParams = newBorderParams
        }
    }
}
