/*
 * Pages between two fixed views, friends and groups, which it does not create but finds by id in
 * the hosting activity. Positions 0 and 1 select the title and the view; any other position is
 * logged and gets an empty title or Unit.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.plato.android.R

class PeoplePagerAdapter(private val rootView: View) : PagerAdapter() {

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so plain equality identifies
        // it.
        return view == `object`
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val pageTitle: Int
        when (position) {
            0 -> pageTitle = R.string.home_fragment_title_friends
            1 -> pageTitle = R.string.home_fragment_title_groups
            else -> {
                logInvalidPosition(position)
                return ""
            }
        }
        return rootView.context.getString(pageTitle)
    }

    fun logInvalidPosition(position: Int) {
        Logger.logWarning("Invalid position for PeoplePagerAdapter, position $position", "error")
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView: View
        when (position) {
            // The container's context must be an Activity, or the cast throws.
            0 -> pageView = (container.context as Activity).findViewById(R.id.friends_screen) as View
            1 -> pageView = (container.context as Activity).findViewById(R.id.groups_recycler_view) as View
            else -> {
                logInvalidPosition(position)
                return Unit
            }
        }
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Detaches the view that instantiateItem returned for this page.
        container.removeView(`object` as View)
    }

    companion object {


    }
}
