/*
 * Supplies pager pages for a fixed, ordered list of hub tabs, with one title per tab resolved from
 * string resources at construction. Instead of inflating pages, instantiateItem looks up an
 * existing view by id inside the pager container, so each page view must already be a descendant
 * of it. Titles and tabs share indexes.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.plato.android.R
import com.belberix.ui.full.GameHubFragment.TAB
import androidx.viewpager.widget.PagerAdapter

class GameHubTabsAdapter(
    context: Context,
    val tabs: List<TAB>,
    private val howToPlayContainerId: Int
) : PagerAdapter() {

    /**
     * Index-aligned with tabs, so getCount also equals tabs.size.
     */
    private val tabTitles = ArrayList<String>()

    init {
        tabs.forEach { tab ->
            tabTitles.add(
                when (tab) {
                    TAB.CASUAL_GAMES -> context.getString(R.string.plato_casual)
                    TAB.RANKED_GAMES -> context.getString(R.string.plato_ranked)
                    TAB.LEADERBOARD -> context.getString(R.string.plato_leaderboards)
                    TAB.UPGRADES -> context.getString(R.string.plato_gamehub_upgrades)
                    TAB.HOW_TO_PLAY -> context.getString(R.string.plato_how_to_play)
                }
            )
        }
    }

    override fun getPageTitle(position: Int) = tabTitles[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val resId = when (tabs[position]) {
            TAB.CASUAL_GAMES -> R.id.game_hub_casual_games_container
            TAB.RANKED_GAMES -> R.id.game_hub_ranked_games_container
            TAB.LEADERBOARD -> R.id.game_hub_leaderboard_container
            TAB.UPGRADES -> R.id.category_items_recycler_view
            TAB.HOW_TO_PLAY -> howToPlayContainerId
        }
        // The found view is the page key that isViewFromObject matches by equality.
        return container.findViewById<View>(resId)
    }

    override fun getCount() = tabTitles.size

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Once removed, the view is no longer under the container, so a later instantiateItem for
        // that position cannot find it there.
        container.removeView(obj as View)
    }

}
