/*
 * Shows the signed-in user's own profile: header buttons plus a list of per-game level rows built
 * by PrivateProfileAdapter. onCreateView binds the header and creates the adapter with a listener
 * that routes row clicks to the host callbacks, dialogs and shop. onStart registers for level
 * changes, which trigger loadLevelProgress; that fills the rows and asks the server for stats and
 * ranks, whose answers arrive later as PROFILE_READY_ITEM events. Those items are buffered by key
 * and merged into the adapter through a throttled action. The uploadingPicture flag is shared
 * between the upload callbacks and the adapter listener, and the host context must implement
 * ProfileCallbacks or onAttach throws.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.plato.android.R
import com.belberix.App
import com.belberix.event.EventObservable
import com.belberix.iap.Inventory
import com.belberix.levels.LevelManager
import com.belberix.levels.LevelObservable
import com.belberix.levels.LevelThread
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.PrivateProfileAdapter
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.userranking.LeaderBoardManager
import com.belberix.utils.PopupUtils
import unnamed.MoPubConsent
import unnamed.GameType
import unnamed.ItemEvent
import unnamed.LevelListener
import unnamed.PerfTracer
import unnamed.PoolRepository
import unnamed.ProfileItem
import unnamed.ResultProvider
import unnamed.Sku
import unnamed.ThrottledAction

class PrivateProfileFragment : BasePictureEditFragment(), LevelListener {
    /**
     * Cleared in onDestroyView, like profileAdapter; every later use goes through ?. so calls
     * arriving after the view is gone do nothing.
     */
    private var levelRecycler: VerticalDecoratedRecyclerView? = null
    private var profileAdapter: PrivateProfileAdapter? = null

    private var callbacks: ProfileCallbacks? = null

    /**
     * Set true in onUploadStarted and back to false on upload success or error; the adapter reads
     * it through the listener's isUploadingPicture.
     */
    private var uploadingPicture: Boolean = false

    /**
     * Used only by queueRefreshProfileReadyItem to run the flush of pendingReadyItems.
     */
    private val refreshThrottle: ThrottledAction = ThrottledAction(1000L)

    /**
     * Keyed by item key, so a newer item with the same key replaces the older one but keeps its
     * first insertion position; the map is emptied only after a successful merge.
     */
    private val pendingReadyItems: LinkedHashMap<String, ProfileItem> = LinkedHashMap()

    /**
     * Built when the instance is constructed from this fragment's three events plus whatever the
     * parent class subscribes to.
     */
    private val eventTypes: List<EventObservable.Event> = mutableListOf(
            EventObservable.Event.PROFILE_READY_ITEM,
            EventObservable.Event.USER_EFFECTS_UPDATED,
            EventObservable.Event.COINS_BALANCE_UPDATED
    ).apply {
        addAll(super@PrivateProfileFragment.subscribedEvents)
    }

    override val subscribedEvents: List<EventObservable.Event>
        get() = eventTypes

    override fun getAvatarsType(): AvatarFragment.AvatarsType {
        return AvatarFragment.AvatarsType.INDIVIDUAL
    }

    /**
     * Reloads the rows so the adapter can pick up the new uploadingPicture value.
     */
    override fun onUploadStarted() {
        uploadingPicture = true
        notifyProfileUpdated()
    }

    private fun registerLevelObservers() {
        LevelThread.getInstance().addObserver(this, LevelObservable.Type.INITIALIZATION)
        LevelThread.getInstance().addObserver(this, LevelObservable.Type.ITEM_UPDATE)
    }

    /**
     * Looks the user up with a null picture token; on success it drops the local pictureToken and
     * reloads the rows, and an error is shown as a toast only when its text is non-empty.
     */
    private fun refreshProfileId() {
        NetworkUtils.instance.lookUpUser(null, object : NetworkUtils.CommandListener {
            override fun onSuccess() {
                App.me.pictureToken = null
                notifyProfileUpdated()
            }

            override fun onError(error: String?) {
                if (!TextUtils.isEmpty(error) && error != null) {
                    showToast(error)
                }
            }
        })
    }

    /**
     * A new listener object is built for each adapter; its getters read the fragment's state each
     * time they are called.
     */
    private fun getAdapterCallbackHandler(): PrivateProfileAdapter.Listener {
        return object : PrivateProfileAdapter.Listener {
            override fun onGameTypeClicked(gameType: GameType) {
                callbacks?.openLink(gameType.id)
            }

            override val isUploadingPicture: Boolean
                get() = uploadingPicture

            override fun onPictureClicked() {
                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.changeAvatar)
                // A remove-picture callback is passed only when a picture is set.
                // Otherwise the picture actions get null.
                val callback: ResultProvider<Unit>?
                if (App.me.pictureToken != null) {
                    callback = ResultProvider { refreshProfileId() }
                } else {
                    callback = null
                }
                showProfilePictureActions(callback)
            }

            override fun onMoreItemsClicked() {
                withMainActivity { activity -> activity.showMyCollection() }
            }

            override fun onBannerClicked() {
                ShopView.openBannersPage(activity)
            }

            override fun onEmptyActionClicked() {
                callbacks?.onInventoryRequested()
            }

            override fun onBioClicked(initialBioValue: String) {
                withMainActivity { activity ->
                    PopupUtils.instance.showChangeBioDialog(activity, initialBioValue) {
                        notifyProfileUpdated()
                    }
                }
            }

            override fun onUsernameClicked() {
                withMainActivity { mainActivity ->
                    PopupUtils.instance
                            .showChangePlatoIdDialog(mainActivity) {
                                notifyProfileUpdated()
                            }
                }
            }

            override fun onWalletClicked(walletView: WalletView) {
                walletView.setPurchaseAction(activity)
            }

            /**
             * Computed on every read: with a MainActivity host it returns the shop's item-click
             * callback, otherwise a lambda that does nothing.
             */
            override val itemSelectedHandler: (Sku) -> Unit get() {
                val mainActivity = activity as? MainActivity
                return if (mainActivity != null)
                    ShopView.buildOnItemClickedCallback(mainActivity, onSkuSelectionEnded = { })
                else
                    ({ })
            }
        }
    }

    /**
     * Reloads only through withMainActivity, and only while an adapter exists.
     */
    private fun notifyProfileUpdated() {
        withMainActivity { profileAdapter?.reloadLevels() }
    }

    /**
     * Does nothing while the view is missing or levels are not ready; it runs again on the next
     * INITIALIZATION or ITEM_UPDATE change.
     */
    private fun loadLevelProgress() {
        val rootView = view
        if (rootView != null && LevelThread.isLevelsReady()) {
            val levelProgress = rootView.findViewById<ProgressBar>(R.id.plato_private_profile_level_progress)
            LevelThread.fillProfileReadyItems(PoolRepository.instance.getPoolList(), object : LevelThread.ProfileListener {
                override fun onProfilesReady(items: List<ProfileItem>) {
                    // The progress bar is hidden once the first set of items arrives.
                    levelProgress.visibility = View.GONE
                    profileAdapter?.updateItems(items.toList())
                    // The server is asked for the user's own stats, pool and board ranks in each
                    // game shown; the answers update its row (PROFILE_READY_ITEM).
                    items.mapNotNull { it.gameType }.forEach { gameType ->
                        LevelManager.fetchGameStats(gameType)
                        // Pool stats are fetched once per pool whose gameTypeId matches, so a game
                        // with two matching pools makes two fetchPoolStats calls.
                        PoolRepository.instance.getPoolList().filter { it.gameTypeId == gameType.id }
                                .forEach { LevelManager.fetchPoolStats(gameType, it.id) }
                        // A game type with no uiData or no leaderboards makes no rank requests;
                        // the two empty lambdas ignore both outcomes of each request.
                        gameType.uiData?.leaderboards.orEmpty()
                                .forEach { LeaderBoardManager.requestCustomRank(App.me.id, gameType.id, it.id, null, {}, {}) }
                    }
                }
            })
        }
    }

    /**
     * When the adapter is null the buffered items stay in the map, so a later flush can still
     * deliver them.
     */
    private fun flushPendingReadyItems() {
        val adapter = profileAdapter
        if (adapter != null) {
            adapter.mergeUpdatedItems(pendingReadyItems.values.toMutableList())
            pendingReadyItems.clear()
        }
    }

    /**
     * Mirrors registerLevelObservers for the same two types, so level changes are only handled
     * between onStart and onStop.
     */
    private fun unregisterLevelObservers() {
        LevelThread.getInstance().removeObserver(this, LevelObservable.Type.INITIALIZATION)
        LevelThread.getInstance().removeObserver(this, LevelObservable.Type.ITEM_UPDATE)
    }

    override fun onDetach() {
        super.onDetach()
        // Host callbacks are dropped so listener clicks after detach reach nothing.
        callbacks = null
    }

    override fun onDestroyView() {
        profileAdapter = null
        // The recycler lets go of the adapter before the base class tears the view down.
        levelRecycler?.setAdapter(null)
        levelRecycler = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        registerLevelObservers()
        loadLevelProgress()
        // The consent dialog is offered only to users without unlimited levels.
        if (!Inventory.instance.hasUnlimitedLevels()) {
            MoPubConsent.instance.showConsentDialogIfReady()
        }
    }

    override fun onStop() {
        super.onStop()

        unregisterLevelObservers()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement ProfileCallbacks fails here with a message naming the
            // required interface.
            callbacks = context as ProfileCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + ProfileCallbacks::class.java.simpleName)
        }

    }

    fun bindHeaderButtons(rootView: View) {
        val backButton = rootView.findViewById<ImageView>(R.id.profile_back_button)
        backButton.setOnClickListener { activity?.onBackPressed() }

        val title = rootView.findViewById<TextView>(R.id.fragment_title)
        title.typeface = MainActivity.Fonts.instance.semiboldFont

        val settingsButton = rootView.findViewById<ImageButton>(R.id.profile_settings_button)
        // The settings button starts inactive and grayed out, yet a click still asks the host for
        // settings.
        settingsButton.isActivated = false
        settingsButton.setColorFilter(MainActivity.Palette.instance.grayOffColor)
        settingsButton.setOnClickListener { callbacks?.onSettingsRequested() }
    }

    fun setupLevelRecycler(view: View) {
        val levelRecycler = view.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_profile_level_recycler)
        levelRecycler.setItemDecorator(false)
        levelRecycler.layoutManager = LinearLayoutManager(levelRecycler.context)
        (levelRecycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // A fresh adapter is made each time the view is created, replacing any earlier one.
        profileAdapter = PrivateProfileAdapter(getAdapterCallbackHandler())
        levelRecycler.adapter = profileAdapter
        this.levelRecycler = levelRecycler

        // Only when the host supplies a levelThrottle is an initial fill of profile items
        // requested with it and the current pool list.
        callbacks?.levelThrottle?.let {
            LevelThread.fillProfileReadyItems(it, PoolRepository.instance.getPoolList())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The trace covers inflation, header binding and recycler setup.
        val trace = PerfTracer.startTrace("PrivateProfileFragment.onCreateView")

        val rootView = inflater.inflate(R.layout.plato_fragment_private_profile, container, false)

        bindHeaderButtons(rootView)
        setupLevelRecycler(rootView)

        trace.stop()

        return rootView
    }

    override fun uploadPictureWithToken(pictureToken: String, userActivityName: UserActivityLogger.UserActivityName) {
        // Sends the new picture token; on success the matching user activity is logged and the
        // upload flag is cleared before the rows reload.
        NetworkUtils.instance.lookUpUser(pictureToken, object : NetworkUtils.CommandListener {
            override fun onSuccess() {
                UserActivityLogger.logActivity(userActivityName)
                uploadingPicture = false
                notifyProfileUpdated()
            }

            override fun onError(error: String?) {
                // An error whose text contains the daily-limit phrase gets the specific day-limit
                // message; any other error passes its text, or a fallback naming the token when
                // the error is null.
                if (error != null && error.contains("profile picture too many times today")) {
                    onPictureUploadError(error, R.string.plato_error_set_picture_day_limit_exceeded)
                } else {
                    onPictureUploadError(error ?: ("Unable to set new picture token: " + pictureToken))
                }
            }
        })
    }

    override fun onPictureUploadError(errorTechnicalDescription: String, errorMessage: Int?, extra: Throwable?) {
        super.onPictureUploadError(errorTechnicalDescription, errorMessage, extra)
        // The flag is cleared even if no main activity is present, while the reload needs one.
        uploadingPicture = false
        withMainActivity { notifyProfileUpdated() }
    }


    override fun onLevelChanged(type: LevelObservable.Type) {
        when (type) {
            // Both change types rebuild the rows; any other type is ignored.
            LevelObservable.Type.INITIALIZATION, LevelObservable.Type.ITEM_UPDATE -> loadLevelProgress()
            else -> {}
        }
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)

        when (eventType) {
            EventObservable.Event.MY_PROFILE_UPDATED, EventObservable.Event.COINS_BALANCE_UPDATED -> notifyProfileUpdated()
            EventObservable.Event.USER_EFFECTS_UPDATED -> profileAdapter?.refreshData()
            // Only ItemEvent payloads carry an item, so other payloads for this event are ignored.
            EventObservable.Event.PROFILE_READY_ITEM -> if (payload is ItemEvent)
                queueRefreshProfileReadyItem(payload.item)
            else -> {}
        }
    }

    // Collects ready items by key; the throttled action flushes them to the adapter
    fun queueRefreshProfileReadyItem(item: ProfileItem) {
        // Items without a key cannot be buffered and are dropped.
        val key: String? = item.key
        if (key != null) {
            pendingReadyItems[key] = item
            refreshThrottle.run2 {
                withMainActivity { flushPendingReadyItems() }
            }
        }
    }

    /**
     * Must be implemented by the context the fragment attaches to; onAttach casts it and keeps it
     * until onDetach.
     */
    interface ProfileCallbacks {
        fun openLink(link: String)

        fun onSettingsRequested()

        fun onInventoryRequested()

        /**
         * Read in setupLevelRecycler for the initial fill of profile items.
         */
        val levelThrottle: ThrottledAction
    }

    companion object {
        private val TAG: String = PrivateProfileFragment::class.java.simpleName

        /**
         * Returns the fragment's simple class name.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
