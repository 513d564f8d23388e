/*
 * Settings row that adds a check-circle icon through addPaddedView. setTextSelection shows the
 * icon when selected and otherwise sets it to GONE, which also frees its space.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.plato.android.R

class SelectableCheckView(context: Context) : SettingsRow(context) {
    val checkIcon: ImageView = ImageView(context)

    init {
        addPaddedView(checkIcon)
        checkIcon.setImageResource(R.drawable.plato_check_circle)
    }

    fun setTextSelection(selected: Boolean) {
        checkIcon.visibility = if (selected) View.VISIBLE else View.GONE
    }
}
