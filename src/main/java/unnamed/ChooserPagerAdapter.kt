package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.plato.android.R

/**
 * The chooser's two pages, in MultipleChooser.Page order (games list, then shop), are views the
 * inflated chat_bar_multiple_chooser layout already holds inside its pager.
 */
class ChooserPagerAdapter(container: View) : PagerAdapter() {
    private val pages: List<View> = listOf(
            container.findViewById<View>(R.id.plato_container_chooser_games_list).parent as View,
            container.findViewById(R.id.chooser_shop_view))

    override fun getCount(): Int = pages.size

    override fun instantiateItem(collection: ViewGroup, position: Int): Any = pages[position]

    override fun destroyItem(collection: ViewGroup, position: Int, obj: Any) {}

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
