/*
 * Shows the locally available game types in a two-column staggered grid with an ad banner, and
 * forwards taps on a game's link to the hosting context. onAttach requires that context to
 * implement Listener, and onDetach clears it. onCreateView builds the header, grid and banner
 * inside a performance trace. onDestroyView detaches the adapter, releases the ads and drops both
 * view references. refreshGames reloads the list into the existing adapter.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.customview.MoPubBannerContainer
import unnamed.GameTypeAdapter
import unnamed.PerfTracer

class GamesFragment : BaseFragment() {
    interface Listener {
        fun openLink(link: String)
    }

    private var listener: Listener? = null
    private var recyclerView: RecyclerView? = null
    private var adContainer: MoPubBannerContainer? = null

    override fun getClickableView(): View? {
        return view?.findViewById<View>(R.id.header_profile_icon_click_area)
    }

    override fun getAvatarView(): SimpleDraweeView? {
        return view?.findViewById<SimpleDraweeView>(R.id.plato_image_profile)
    }

    fun refreshGames() {
        // Update RecyclerView items
        (recyclerView?.adapter as GameTypeAdapter?)?.updateGameTypes(GameTypeManager.getLocalGameTypesArray())
    }

    private fun setupAdContainer(rootView: View) {
        adContainer = rootView.findViewById(R.id.games_ad_container)
        // The up-sell button is added only while the fragment has an activity.
        activity?.let { adContainer?.withUpSellButton(it) }
        adContainer?.loadBannerIfAllowed(R.string.mopub_banner_unit_games_list)
    }

    private fun setupRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.games_recycler_view)

        // NOTE: Concerned about putting into variable vs referencing twice
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView?.layoutManager = layoutManager

        val gameTypes = GameTypeManager.getLocalGameTypesArray()

        // The lambda reads listener at click time, so a click after onDetach finds it null and
        // opens nothing.
        val gameTypeAdapter = GameTypeAdapter(gameTypes) { link ->
            listener?.openLink(link)
        }

        recyclerView?.adapter = gameTypeAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unsets the adapter on the grid before the grid reference itself is dropped.
        recyclerView?.adapter = null
        recyclerView = null
        // Releases the banner before the reference is lost, since no other path reaches it
        // afterwards.
        adContainer?.releaseAds()
        adContainer = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A context that does not implement Listener is rethrown with a message naming that
            // context.
            listener = context as Listener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement GamesFragmentInterface")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The trace spans inflation plus setup of the header, the grid and the banner.
        val trace = PerfTracer.startTrace("GamesFragment.onCreateView")

        val rootView = inflater.inflate(R.layout.plato_fragment_games, container, false)

        val headerTitle: TextView = rootView.findViewById(R.id.plato_header_title)

        headerTitle.text = rootView.context.getText(R.string.home_fragment_title_games)
        headerTitle.typeface = MainActivity.Fonts.instance.semiboldFont

        setupRecyclerView(rootView)

        setupAdContainer(rootView)

        trace.stop()

        return rootView
    }

    companion object {
        val TAG: String = GamesFragment::class.java.simpleName
    }
}
