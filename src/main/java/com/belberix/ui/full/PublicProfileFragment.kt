/*
 * Shows another player's public profile: a header with friend actions above a list of per-game
 * level items. onCreateView takes the user, report params and friend-request flag from saved state
 * or from arguments, binds the views, then sets up the buttons and the recycler. Setting up the
 * recycler starts an XP fetch. Its callback builds one GameStats per local game type and hands
 * them to LevelThread, which delivers display items to setLevelItems twice: first from those
 * stats, then from the stats LevelThread returns after initializing the public pool data.
 * FRIENDS_CHANGED events make the adapter refresh from local data.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.enemies.BlockedUserUtils
import com.belberix.event.EventObservable
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import com.belberix.game.type.GameTypeManager
import com.belberix.levels.LevelThread
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.ui.adapter.PublicProfileAdapter
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import unnamed.GameStats
import unnamed.GameVersionInfo
import unnamed.ListMenuPopup
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.PoolRepository
import unnamed.ProfileItem
import unnamed.ReportUserDialog

class PublicProfileFragment : ReturnableToGameFragment() {
    private lateinit var user: Individual
    private lateinit var backButton: ImageView
    private lateinit var hamburgerButton: ImageView
    private lateinit var levelsProgressRound: ProgressBar
    private lateinit var recycler: VerticalDecoratedRecyclerView

    private var reportParams: ReportUserPoster.Params? = null
    private var cachedStats: HashMap<*,*>? = null
    /**
     * Overwritten in onCreateView from saved state or arguments, defaulting to true in both, and
     * written back in onSaveInstanceState.
     */
    private var ableToSendFriendRequest = true

    /**
     * Built when the fragment is constructed by reading the superclass's subscribedEvents, so the
     * override below reports FRIENDS_CHANGED together with every event the parent subscribes to.
     */
    private val eventTypes = mutableListOf(EventObservable.Event.FRIENDS_CHANGED).apply {
        addAll(super@PublicProfileFragment.subscribedEvents)
    }

    override val subscribedEvents: List<EventObservable.Event>
        get() = eventTypes

    /**
     * returns a list of menu items for the hamburger list menu. can be empty if there are no options
     */
    private fun getMenuItemList(): ArrayList<ListMenuPopup.ListMenuItem> {
        // Only a report item exists, and only when reportParams is non-null; without params the
        // list stays empty and initButtons leaves the hamburger hidden.
        val menuItems: ArrayList<ListMenuPopup.ListMenuItem> = arrayListOf()

        reportParams?.let { params ->
            menuItems.add(ListMenuPopup.ListMenuItem(R.string.plato_report_title, {
                withMainActivity {
                    ReportUserDialog(it, user, params).show()
                }
            }))
        }

        return menuItems
    }

    /**
     * Holds the fragment so each click anchors a new popup to that fragment's hamburgerButton.
     */
    private class HamburgerClickListener(private val list: ArrayList<ListMenuPopup.ListMenuItem>,
                                         private val fragment: PublicProfileFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            ListMenuPopup(v.context, fragment.hamburgerButton).showItems(list)
        }

    }

    private fun createXpCallback(): NetworkUtils.XpListener {
        return object : NetworkUtils.XpListener {
            /**
             * Example: local types A and B, xpItems for A and C. A's stats get the timestamp of
             * its item through withExperience, B keeps empty stats, and C is dropped because the
             * safe call skips ids missing from the map.
             */
            override fun onXp(xpItems: Array<GameVersionInfo>) {
                // create new set of stats based on the local game types
                // every local game type starts with empty stats in the status map
                val statusMap = HashMap<String, GameStats>()
                GameTypeManager.getLocalGameTypesArray().forEach { gameType ->
                    val gameStats = GameStats()
                    gameStats.gameIdValue = gameType.id
                    statusMap[gameType.id] = gameStats
                }

                // update the local status list with xp from retrieved game version list
                xpItems.forEach { versionInfo ->
                    statusMap[versionInfo.getGameId()]?.withExperience(versionInfo.getTimestamp())
                }

                initializePublicPoolData(statusMap.values.toList())
            }

            /**
             * Same result as onXp with no XP items: every local game type gets empty stats.
             */
            override fun onEmpty() {
                // create empty stats for each local game type
                val statusMap = HashMap<String, GameStats>()
                GameTypeManager.getLocalGameTypesArray().forEach { gameType ->
                    val gameStats = GameStats()
                    gameStats.gameIdValue = gameType.id
                    statusMap[gameType.id] = gameStats
                }

                initializePublicPoolData(statusMap.values.toList())
            }

            /**
             * Only logs. setLevelItems is never reached on this path, so the progress bar stays
             * visible.
             */
            override fun onError(message: String?) {
                LogDispatcher.logWarning("Error fetching this user's XP items: " +  user.name + "... " + message, "error")
            }

        }
    }

    private fun initLevelsRecyclerView() {
        recycler.setItemDecorator(false)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.visibility = View.VISIBLE
        // The second lambda sends a friend message; when it is not a request it also leaves this
        // screen through a back press.
        recycler.adapter = PublicProfileAdapter(user, ableToSendFriendRequest,
                {
                    // A null user name is sent as an empty string. Success stores the request as
                    // sent (the invitations screen and this header read it), and failure logs and
                    // shows a toast.
                    NetworkUtils.instance.updateProfileId(user.name ?: "", {
                        // The stored friend is user.clone() with friendStatus set to the ordinal
                        // of INVITED_FROM_ME.
                        FriendUtils.instance.addFriend(user.clone().apply { friendStatus = Friend.InviteStatus.INVITED_FROM_ME.ordinal })
                    }, {
                        LogDispatcher.logWarning("Unable to add friend. $it", "error")
                        App.showToastRes(R.string.plato_friend_request_error)
                    })
                }, { friend: Individual, isRequest: Boolean ->
                    FriendUtils.instance.sendFriendMessage(friend, isRequest)
                    if (!isRequest) {
                        activity?.onBackPressed()
                    }
                })

        // Looks up XP by the profile user's id; createXpCallback turns the result into level
        // items.
        NetworkUtils.instance.fetchXp(null, user.id, createXpCallback())

        adjustRecyclerMargin()
    }

    private fun onFriendsChanged() {
        // refresh the profile from local data once the friends list changes
        withMainActivity {
            (recycler.adapter as? PublicProfileAdapter)?.refreshFromLocalData()
        }
    }

    private fun initButtons() {
        // don't show the hamburger if the user has blocked this user
        if (App.me != user) {
            RealmData.openRealm().use {
                if (!BlockedUserUtils.isBlocked(it, user.safeName)) {
                    val menuItems = getMenuItemList()

                    if (!menuItems.isEmpty()) {
                        hamburgerButton.visibility = View.VISIBLE
                        hamburgerButton.setOnClickListener(HamburgerClickListener(menuItems, this))
                    }
                }
            }
        }

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun adjustRecyclerMargin() {
        // Posting defers the measurement until after the current message, once the recycler may
        // have laid out its first child, the header. Example: a header 240 px tall gives the
        // progress bar a top margin of 240, which places it just below the header. If no child
        // exists yet, the margin is 0.
        Handler().post {
            val params = levelsProgressRound.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = recycler.getChildAt(0)?.height ?: 0
            levelsProgressRound.layoutParams = params
        }
    }

    /**
     * These keys match the ones newInstance writes and onCreateView reads, so a restored fragment
     * takes the same path as a new one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("individual", user)
        outState.putParcelable("report_params", reportParams)
        outState.putBoolean("able_to_send_friend_request", ableToSendFriendRequest)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val trace = PerfTracer.startTrace("PublicProfileFragment.onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.plato_fragment_public_profile, container, false) as ViewGroup

        // load user from the saved state, or from the arguments if there is no saved state
        val individual = when(savedInstanceState?.isEmpty){
            false -> {
                reportParams = savedInstanceState?.getParcelable("report_params")
                ableToSendFriendRequest = savedInstanceState?.getBoolean("able_to_send_friend_request") ?: true
                savedInstanceState?.getSerializable("individual") as Individual?
            }
            else -> {
                reportParams = arguments?.getParcelable("report_params")
                ableToSendFriendRequest = arguments?.getBoolean("able_to_send_friend_request", true) ?: true
                arguments?.getSerializable("individual") as Individual?
            }
        }
        // Without a user that has an id, the fragment backs out and returns the inflated root.
        // Views are not bound and user stays unset.
        if (individual == null || individual.id == null) {
            activity?.onBackPressed()
            trace.stop()
            return root
        }

        user = individual

        // Must run before initButtons and initLevelsRecyclerView, because both use the lateinit
        // views bound here.
        bindViews(root)

        initButtons()

        initLevelsRecyclerView()

        trace.stop()
        return root
    }


    /**
     * Called back from LevelThread work. The guard drops results that arrive while the fragment is
     * detached or has no view.
     */
    private fun setLevelItems(items: List<ProfileItem>) {
        // only update once this fragment has been added to an activity and has a view
        if (!isAdded || view == null) return

        levelsProgressRound.visibility = View.GONE

        // add items to the recycler
        val profileItems = ProfileItem.prepareForDisplay(items).toMutableList()
        (recycler.adapter as PublicProfileAdapter).updateItems(profileItems)
    }

    private fun bindViews(root: ViewGroup) {
        backButton = root.findViewById(R.id.public_profile_back)
        hamburgerButton = root.findViewById(R.id.public_profile_hamburger)
        levelsProgressRound = root.findViewById(R.id.plato_public_profile_level_progress)
        recycler = root.findViewById(R.id.public_profile_recycler)

        root.findViewById<TextView>(R.id.fragment_title).typeface = MainActivity.Fonts.instance.semiboldFont
    }

    private fun initializePublicPoolData(statuses: List<GameStats>?) {
        // The pool is read once, so both queued fills and the initialization use the same list.
        val pool = PoolRepository.instance.getPoolList()
        LevelThread.queueFillPublicProfileReadyItems(statuses, pool, ::setLevelItems)
        LevelThread.queueInitializePublicPoolData(user, statuses, pool,
                object : LevelThread.ItemsListener {
                    override fun onItemsReady(items: List<GameStats>) {
                        LevelThread.queueFillPublicProfileReadyItems(items, pool, ::setLevelItems)
                    }
                })
    }

    override fun onEvent(event: EventObservable.Event, payload: EventObservable.EventPayload?) {
        // The parent runs first so it can handle its own subscribed events. Only FRIENDS_CHANGED
        // is handled here.
        super.onEvent(event, payload)

        when (event) {
            EventObservable.Event.FRIENDS_CHANGED -> onFriendsChanged()
            else -> {}
        }
    }

    fun clearViewCache(){
        cachedStats?.clear()
    }

    /**
     * The view cache is cleared whenever the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    companion object {
        val TAG = PublicProfileFragment::class.java.simpleName

        fun getTag() = TAG

        /**
         * Writes the arguments onCreateView reads. report_params is added only when non-null, so a
         * missing key reads back as null.
         */
        fun newInstance(individual: Individual, session: App.PSession?, addressee: Addressee?, reportParams: ReportUserPoster.Params?, ableToSendFriendRequest: Boolean): PublicProfileFragment {
            val frag = PublicProfileFragment()
            val args = Bundle()

            ReturnableToGameFragment.putGameArguments(args, session, addressee)
            args.putSerializable("individual", individual)
            args.putBoolean("able_to_send_friend_request", ableToSendFriendRequest)

            reportParams?.let {
                args.putParcelable("report_params", it)
            }

            frag.arguments = args
            return frag
        }
    }
}
