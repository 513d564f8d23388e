/*
 * Builds a clickable vertical layout in code with a larger primary line above a smaller secondary
 * line. Both lines share the regular font, dark text color and start alignment. Padding and
 * background are fixed in init, so callers only set the text, by resource id or, for the secondary
 * line, also by string.
 */
package unnamed

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class TitleSubtitleView(context: Context) : LinearLayout(context) {
    val primaryTextView = TextView(context)
    val secondaryTextView = TextView(context)

    init {
        // Default padding is used for top and bottom, the large padding for both sides, and the
        // tiny padding only above the secondary line.
        val padding = resources.getDimensionPixelSize(R.dimen.element_padding_default)
        val smallPadding = resources.getDimensionPixelSize(R.dimen.element_padding_tiny)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.element_padding_large)

        orientation = LinearLayout.VERTICAL

        // Add some padding to the layout
        setPadding(horizontalPadding, padding, horizontalPadding, padding)

        // Add clicking behaviour
        setBackgroundResource(R.drawable.plato_list_selector)

        // Add the primary text view
        primaryTextView.typeface = MainActivity.fonts.instance.regularFont
        // Sizes are in scaled pixels, so they follow the user's font size setting.
        primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        primaryTextView.setTextColor(MainActivity.palette.instance.darkTextColor)
        primaryTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        addView(primaryTextView)

        // Add the secondary text view
        secondaryTextView.typeface = MainActivity.fonts.instance.regularFont
        secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        secondaryTextView.setTextColor(MainActivity.palette.instance.darkTextColor)
        // This gap separates the two lines, because the layout itself adds no spacing between its
        // children.
        secondaryTextView.setPadding(0, smallPadding, 0, 0)
        secondaryTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        addView(secondaryTextView)
    }

    /**
     * The primary line can only be set from a resource id; no string overload exists for it.
     */
    fun setPrimaryText(resId: Int) {
        primaryTextView.setText(resId)
    }

    fun setSecondaryText(resId: Int) {
        secondaryTextView.setText(resId)
    }

    fun setSecondaryText(text: String) {
        secondaryTextView.text = text
    }
}
