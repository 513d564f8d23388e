/*
 * A constraint-layout tab with a title and a notification dot. The title turns dark when the tab
 * is selected and gray otherwise, and the dot stays hidden until showDot is called.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.ui.full.MainActivity
import androidx.core.content.ContextCompat

public open class NotificationTab @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    private val dotView: ImageView
    private val titleView: TextView

    init {
        // Inflates the merge layout with this view as its root, so the dot and title become direct
        // children before they are looked up.
        inflate(context, R.layout.merge_notification_tab, this)

        this.dotView = findViewById(R.id.notification_tab_dot)
        this.titleView = findViewById(R.id.notification_tab_title)
        this.titleView.typeface = MainActivity.Fonts.instance.boldFont

        // New tabs start without a dot.
        hideDot()
    }

    public fun hideDot() {
        this.dotView!!.visibility = View.GONE
    }

    public val isDotShown: Boolean
        get() = this.dotView!!.visibility == View.VISIBLE

    public fun showDot() {
        this.dotView!!.visibility = View.VISIBLE
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        val colorStateList: ColorStateList?
        if (selected) {
            colorStateList = ContextCompat.getColorStateList(context, R.color.plato_dark_text)
        } else {
            colorStateList = ContextCompat.getColorStateList(context, R.color.plato_gray)
        }
        this.titleView!!.setTextColor(colorStateList)
    }

    /**
     * Takes a string resource id rather than text.
     */
    public fun setTitle(title: Int) {
        this.titleView!!.text = context.getText(title)
    }
}
