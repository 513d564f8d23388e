/*
 * A TextView preset for list rows: large element padding on all sides, the app's regular font at
 * 17sp, a dark text color, a selector background and start alignment.
 */
package unnamed

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import com.plato.android.R
import com.belberix.ui.full.MainActivity

class ListItemTextView( context: Context) : TextView(context) {
	init {
		val padding = resources.getDimensionPixelSize(R.dimen.element_padding_large)
		typeface = MainActivity.Fonts.regularFont
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
		setTextColor(MainActivity.Palette.darkTextColor)
		setBackgroundResource(R.drawable.plato_list_selector)
		setPadding(padding, padding, padding, padding)
		gravity = Gravity.START
		textAlignment = TEXT_ALIGNMENT_VIEW_START
	}

	fun resetLeftPadding() {
		// Only the left padding is set to zero; the top, right and bottom keep their current
		// values.
		setPadding(0, paddingTop, paddingRight, paddingBottom)
	}
}
