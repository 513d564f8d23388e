/*
 * Builds a horizontal, vertically centered settings row with a list-selector background. A
 * ListItemTextView fills the free width, and views appended with addPaddedView sit after it at
 * their own size, with large side margins.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.plato.android.R

open class SettingsRow(context: Context) : LinearLayout(context) {

    val settingsTextView: ListItemTextView = ListItemTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.plato_list_selector)
        // Zero width with weight 1 gives the text all the space the trailing views leave; clearing
        // its background lets the row's selector show through.
        settingsTextView.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        settingsTextView.setBackgroundResource(0)
        addView(settingsTextView)
    }

    fun addPaddedView(view: View) {
        val padding = resources.getDimensionPixelSize(R.dimen.element_padding_large)
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(padding, 0, padding, 0)
        view.layoutParams = lp
        addView(view)
    }

    fun setText(text: CharSequence?) {
        settingsTextView.text = text
    }

    fun setText(resId: Int) {
        setText(resources.getString(resId))
    }
}
