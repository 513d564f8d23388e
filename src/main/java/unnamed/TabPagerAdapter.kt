/*
 * Pager adapter for exactly three pages, whose positions come from pageOrder. It inflates nothing:
 * instantiateItem looks up existing container views in the hosting activity by id. Titles are
 * built once in init and cached per position. updateGamesTitle and updateOnlineTitle rewrite a
 * cached title with a count and push it to the tab layout when there is one.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.plato.android.R
import com.belberix.ui.customview.CustomFontTabLayout
import com.belberix.ui.full.BaseGroupFragment
import com.belberix.ui.full.BaseGroupFragment.PAGE

class TabPagerAdapter2(
    context: Context,
    @field:JvmField val tabLayout: CustomFontTabLayout?,
    @field:JvmField val pageOrder: Map<BaseGroupFragment.PAGE, Int>
) : PagerAdapter() {
    private val activeGamesTitle: String
    private val onlineTitle: String
    private val tabTitles: Array<String?>

    override fun getCount(): Int {
        return 3
    }

    /**
     * ONLINE and GAMES return the titles cached in init, while CHAT is resolved from the given
     * context on every call.
     */
    fun getPageTitle(context: Context, page: BaseGroupFragment.PAGE): String {
        val title: String
        title = when (page) {
            PAGE.ONLINE -> onlineTitle
            PAGE.GAMES -> activeGamesTitle
            PAGE.CHAT -> context.getString(R.string.plato_chat)
        }
        return title
    }

    fun updateGamesTitle(count: Int) {
        setTabTitle(pageOrder.getValue(PAGE.GAMES), activeGamesTitle, count)
    }

    fun updateOnlineTitle(count: Int) {
        setTabTitle(pageOrder.getValue(PAGE.ONLINE), onlineTitle, count)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val viewId: Int
        // Branches are tried as CHAT, GAMES, then ONLINE, so if two pages share a position the
        // earlier one wins; getValue throws if a page is absent from pageOrder.
        viewId = when (position) {
            pageOrder.getValue(PAGE.CHAT) -> R.id.group_conversation_container
            pageOrder.getValue(PAGE.GAMES) -> R.id.group_games_container
            pageOrder.getValue(PAGE.ONLINE) -> R.id.group_online_container
            else -> throw IllegalArgumentException("Invalid position for GroupPagerAdapter, position: $position")
        }
        // The cast requires the pager's context to be an Activity, otherwise ClassCastException is
        // thrown.
        val activity = collection.context as Activity
        return activity.findViewById<View>(viewId)
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View?)
    }

    fun setTabTitle(position: Int, description: String, count: Int) {
        var description = description
        // Counts below 1 leave the bare description; larger counts are capped, so 1500 shows as
        // 999, and are applied only when the tab layout has a context.
        if (count >= 1) {
            val shownCount = Math.min(count, 999)
            if (tabLayout != null && tabLayout.context != null) {
                val title = tabLayout.context.getString(
                    R.string.public_group_countable_tab_title, description, shownCount
                )
                if (title != null) {
                    description = title
                }
            }
        }
        tabTitles[position] = description
        tabLayout?.setTabTitle(position, description)
    }

    init {
        // These two must be assigned before the loop below, because getPageTitle reads them.
        activeGamesTitle = context.getString(R.string.plato_active_games)
        onlineTitle = context.getString(R.string.plato_who_online)
        val titles: MutableList<String?> = ArrayList()
        for (i in 0..2) {
            // Every position must be mapped to a page
            val page = pageOrder.keys.first { pageOrder[it] == i }
            titles.add(getPageTitle(context, page))
        }
        tabTitles = titles.toTypedArray()
    }

    companion object
}
