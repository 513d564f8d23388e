/*
 * Builds a modal drop-down list anchored to a view and aligned to its end, then fills it from
 * ListMenuItem entries and shows it. The constructor sets size, placement and background;
 * showItems must be called afterwards to supply titles and show the popup, and each click runs
 * that item's callback before dismissing.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import com.plato.android.R

class ListMenuPopup(val context: Context, anchorView: View) : ListPopupWindow(context) {

    init {
        val gap = context.resources.getDimensionPixelSize(R.dimen.element_padding_small)

        setMenuBackground(context)

        this.width = context.resources.getDimensionPixelSize(R.dimen.list_menu_width)
        this.setDropDownGravity(Gravity.END)
        this.anchorView = anchorView
        // Lifts the popup over the anchor: with a 48px anchor and an 8px gap the offset is -40, so
        // the popup's top sits 8px below the anchor's top.
        this.verticalOffset = -anchorView.height + gap
        this.horizontalOffset = -gap
        this.isModal = true
    }

    /**
     * Uses the menu background on Lollipop and later, the framework dialog frame before.
     */
    fun setMenuBackground(context: Context) {

        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ContextCompat.getDrawable(context, R.drawable.list_menu_background)
        } else {
            ContextCompat.getDrawable(context, android.R.drawable.dialog_holo_light_frame)
        }
        setBackgroundDrawable(background)
    }

    fun showItems(itemsList: List<ListMenuItem>) {
        // An empty list returns without showing anything.
        if (itemsList.isEmpty()) {
            return
        }
        // build the titles list from the menu items list
        val itemStrings = ArrayList<String>()

        // Titles keep itemsList order, so a clicked position indexes straight back into itemsList.
        for (listMenuItem in itemsList) {
            itemStrings.add(context.getString(listMenuItem.titleResId))
        }

        this.setAdapter(ArrayAdapter(context, R.layout.item_list_menu, itemStrings))

        this.setOnItemClickListener { _, _, position, _ ->
            // now for all actions, we have a onClick defined. Make use of it.
            val item = itemsList[position]
            item.onMenuClick.produce()
            dismiss()
        }
        show()
    }

    class ListMenuItem(val titleResId: Int, val onMenuClick: ResultProvider<Unit>)
}
