/*
 * Hosts one game session screen: it resolves an addressee and a session from its arguments or
 * saved state, builds or replaces a GameView for that session, downloads the game behind a
 * progress spinner, and overlays seat badges, menu buttons and an in-game chat list. The GameView
 * calls back through the listener and message callbacks for turns, dialogs, keyboard requests,
 * errors and game-over, while the Callbacks host receives group, purchase, conversation and
 * full-screen events. The chat bar has two states, a fake bar and a real editor, switched by
 * openChatBox and resetChatBox. A keyboard request from the game reuses the same editor, tracked
 * by isSonicActive and sonicInfo. Layout listeners on the activity content view measure the
 * visible frame, so the editor sits above the keyboard and the game learns the keyboard height.
 */
package com.belberix.ui.full

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.plato.android.R
import com.belberix.App
import com.belberix.GameView
import com.belberix.LocalData
import com.belberix.ReportUserPoster
import com.belberix.Sonic
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.download.DownloadWorkerResultInfo
import com.belberix.iap.Catalog
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import unnamed.ChatTextMessage
import com.belberix.network.Network
import com.belberix.rooms.GroupManager
import com.belberix.ui.customview.EditTextWithBackEvent
import com.belberix.ui.customview.NewMessagesView
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.customview.gameover.GameOverLayout
import com.belberix.ui.recyclerview.ClickableRecyclerView
import com.belberix.utils.DeveloperTools
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

import java.io.Serializable

import plato.lib.common.UUID

import unnamed.AssetDownloader
import unnamed.ErrorLogger
import unnamed.GameDownload
import unnamed.GameDownloadManager
import unnamed.GameType
import unnamed.GroupsAsyncDB
import unnamed.ItemListener
import unnamed.LengthTextWatcher
import unnamed.MessageAdapter
import unnamed.PublicGroupTable
import unnamed.SeatView
import unnamed.PlayerPictures
import unnamed.SessionEventListener
import org.json.JSONObject
import unnamed.Sku

/**
 * View fields are filled in onCreateView and initViews, so most methods reach them through safe
 * calls. gameView is null when no usable session was found or after onRelease.
 */
class GameFragment : BaseConversationFragment(), GameView.GameListener, App.MessageCallback {

    /**
     * The hosting activity must implement this, or onAttach throws ClassCastException.
     */
    interface Callbacks {
        fun onGroupSelected(group: PublicGroupTable)
        fun onShowItemPurchase(
            game: GameType,
            purchaseReceiptId: Long?,
            session: App.PSession?,
            addressee: Addressee?,
            rewardedFrom: Individual?
        )

        fun onConversationChanged(addressee: Addressee?)
        fun onFullScreenChanged(fullScreenEnabled: Boolean)
    }

    companion object {
        @Suppress("PrivatePropertyName")
        private val TAG = GameFragment::class.java.simpleName

        fun getTag() = TAG

        /**
         * Cancels every pending game and asset download, not only this session's. It runs on every
         * pause and when an older GameView for the same session is replaced.
         */
        private fun clearCaches() {
            GameDownloadManager.cancelAll()
            AssetDownloader.cancelAll()
        }

        /**
         * onCreateView reads the same three bundle keys written here, and onSaveInstanceState
         * writes them back. A recreated fragment therefore finds its addressee, session and
         * full-screen flag under identical names.
         */
        fun newInstance(
            addresseeKey: Serializable,
            pSessionId: UUID,
            fullScreenEnabled: Boolean
        ): GameFragment {
            val gf = GameFragment()
            val b = Bundle()
            b.putSerializable("addressee_key", addresseeKey)
            b.putSerializable("session_id", pSessionId)
            b.putBoolean("full_screen_enabled_key", fullScreenEnabled)
            gf.arguments = b
            return gf
        }
    }

    // Do not serialize with savedInstanceState
    internal var gameView: GameView? = null

    internal var gameOverLayout: GameOverLayout? = null
    internal var rootLayout: RelativeLayout? = null
    private var playerViews: Array<SeatView>? = null
    private var spinnerContainer: View? = null
    private var spinnerProgress: TextView? = null
    private var spinnerTitle: TextView? = null
    private var chatBoxContainer: LinearLayout? = null
    private var chatBoxFake: View? = null
    private var chatBoxFakeText: TextView? = null
    private var profileViewsContainer: RelativeLayout? = null
    private var backButton: ImageView? = null
    internal var hamburgerButton: ImageButton? = null
    private var rootLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var focusLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var chatBox: EditTextWithBackEvent? = null
    private var sendButton: ImageButton? = null

    private var conversationRecycler: ClickableRecyclerView? = null
    private var adapter: MessageAdapter? = null
    private var newMessagesView: NewMessagesView? = null

    /**
     * Bottom of the visible frame, recorded by setVisibleScreenBoundsIfPossible. It stays zero
     * until the first measurement, which makes openChatBox wait for a layout pass before placing
     * the editor.
     */
    private var windowHeight: Int = 0
    /**
     * Top of that same frame. showChatBox subtracts it so the editor's margin is relative to the
     * root layout.
     */
    private var visibleTop: Int = 0
    private var chatBoxHeight: Int = 0
    /**
     * Last keyboard height sent to the game. The root layout listener calls updateGameViewHeight
     * only when a new measurement differs from this.
     */
    private var keyboardHeight: Int = 0

    /**
     * Filled in refreshSession one UI pass after each seat name is written.
     */
    internal val displayedNames = ArrayList<String>()

    /**
     * onCreateView sets this before initViews when the session type is unsupported, so
     * setupSpinner hides the progress views.
     */
    private var hideSpinner = false
    /**
     * True from downloadGame until onDownloadFinished. onPause copies it into isDownloadCancelled
     * so that onResume restarts the download.
     */
    private var isDownloadPending = false
    private var isDownloadCancelled = false
    /**
     * Raised only around setText in clearChatText, so the text watcher does not forward the
     * clearing edit to the game.
     */
    private var isClearingChatBox = false
    private var isMenuShowing = false
    internal var isClosing = false
    private var isFullScreen = true
    private var isKeyboardShown = false
    private var isErrorDialogShowing = false
    /**
     * Blocks further older-page requests from the scroll listener until onMessagesLoaded resets
     * it.
     */
    private var isLoadingOlder = false
    internal var popupWindow: PopupWindow? = null

    private var addressee: Addressee? = null

    /**
     * This tracks the state of Sonic's keyboard request
     * 0 = no request
     * 1 = keyboard request received
     */
    private var sonicState: Int = 0
    /**
     * The active game keyboard request. Its multiline flag decides whether each edit is forwarded
     * to the game thread.
     */
    private var sonicInfo: Sonic.KeyboardRequest? = null
    /**
     * True while the chat editor serves a game keyboard request instead of chat. showKeyboard
     * ignores new requests while this is set.
     */
    private var isSonicActive: Boolean = false

    private var isChatOpen: Boolean = false
    /**
     * Recycler alpha saved by showKeyboard before it hides the list, and restored by resetChatBox.
     */
    private var chatBoxAlpha: Float = 1.0f

    /**
     * applyLightTheme replaces this and textColor for light-themed games. The send button, mute
     * label and seat names read them later, so that call must come first.
     */
    private var iconColor: Int = MainActivity.Palette.instance.messageSendOffColor
    private var textColor: Int = Color.WHITE

    private var listener: Callbacks? = null

    override fun refreshContent() {
        adapter?.notifyOwnMessagesChanged()
    }

    /**
     * Maps each session seat to a SeatView, builds the view's container on first use, and wires
     * its profile card, picture and name, then refreshes the turn markers. When my seat is known
     * and profiles rotate, the start index is seatCount - mySeat, so my seat lands on view 0. For
     * example, with 4 views and mySeat 1, seat 0 goes to view 3 and seat 1 wraps to view 0.
     * Without rotation, seat n uses view n.
     */
    override fun refreshSession() {
        updateChatBoxVisibility()

        val playerViews = playerViews ?: return
        val gameView = gameView ?: return
        val seatCount = playerViews.size // All player views, null or available
        if (seatCount == 0) return

        val radius = gameView.profileRadius
        var arrayIndex = 0 // index of player view to assign the player to

        val rotation = gameView.mySeat
        if (rotation >= 0 && gameView.profileRotate) {
            // Position me at the bottom by default
            arrayIndex = seatCount - rotation
        }

        /** Associate each available player with a seat view **/
        gameView.psession.players.forEachIndexed { seatIndex, player ->
            if (arrayIndex >= seatCount) {
                // Wraps so the rotated start cycles through every view. With mySeat 0 the start
                // index equals seatCount and wraps to 0 straight away.
                arrayIndex = 0
            }
            val sv = playerViews[arrayIndex]

            // The container and its children are built only once per view.
            if (sv.container == null) setupPlayerView(sv, radius)

            if (player == null) {
                sv.seat = -1
            } else {
                sv.seat = seatIndex
                // The card gets a lambda that calls createReportParams with this player's name,
                // rather than ready-made params.
                val values = ProfileCardDialog.DialogValues(
                    player,
                    gameView.psession,
                    false,
                    addressee,
                    { createReportParams(player.safeName) })
                sv.player.setOnClickListener {
                    ProfileCardDialog(activity as MainActivity, values).show()
                }
            }

            // Pictures are set only while the fragment is added. A null player is passed through
            // too, for the empty-seat picture.
            runIfAdded {
                PlayerPictures.setAddresseePicture(sv.player, player)
            }

            // Empty seats get their 1-based seat number appended: seat index 2 shows the
            // empty-seat name followed by " 3".
            val suffix = if (player == null) " " + (seatIndex + 1) else ""
            val name = Util.getAddresseeName(player, sv.context) + suffix
            // A name is written only when the view does not already show it. Names are added to
            // displayedNames on a later UI pass.
            if (sv.name.text.toString() != name) {
                sv.name.text = name
                // Posting defers the list update until after the text change has been queued on
                // the view.
                sv.name.post {
                    displayedNames.add(name)
                }
            }
            arrayIndex++
        }

        updatePlayerViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Callbacks) {
            listener = context
        } else {
            throw ClassCastException(
                "$context must implement " + Callbacks::class.java.simpleName
            )
        }
    }

    /**
     * Arguments take priority, and saved state is used only when there are none. The session comes
     * from the in-memory App.sessions map, then from LocalData. A GameView is created only when
     * both session and addressee resolve and the type is supported. An unsupported type hides the
     * spinner and triggers the activity's back handling. downloadGame still runs without a
     * GameView, and then shows the load error.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        chatBoxHeight = resources.getDimensionPixelSize(R.dimen.game_chat_box_height)

        var pSessionId: UUID? = null
        val arguments = arguments
        if (arguments != null) {
            restoreAddressee(arguments)
            isFullScreen = arguments.getBoolean(
                "full_screen_enabled_key",
                true
            )
            pSessionId = arguments.getSerializable("session_id") as UUID
        } else if (savedInstanceState != null) {
            restoreAddressee(savedInstanceState)
            isFullScreen = savedInstanceState.getBoolean(
                "full_screen_enabled_key",
                true
            )
            pSessionId = savedInstanceState.getSerializable("session_id") as UUID
        }

        var session: App.PSession? = null
        if (pSessionId != null) {
            session = App.sessions[pSessionId]

            if (session == null) {
                session = LocalData.readPSession(pSessionId)
            }
        }

        val addressee = addressee
        if (session != null && addressee != null) {
            if (session.type.isSupported()) {
                gameView = createGameView(session, addressee)
            } else {
                hideSpinner = true
                runIfAdded {
                    it.handleBackPress()
                }
            }
        }

        initViews(inflater, container)

        downloadGame()

        return rootLayout
    }

    /**
     * Order matters here. The root view and spinner must exist before the view lookups,
     * applyLightTheme must run before setupSendButton and updateMuteText read iconColor, and the
     * GameView is attached only when one was created.
     */
    private fun initViews(inflater: LayoutInflater, container: ViewGroup?) {
        listener?.onFullScreenChanged(isFullScreen)

        createRootView(inflater, container)
        setupSpinner()
        profileViewsContainer = rootLayout?.findViewById(R.id.plato_container_profile_views)
        backButton = rootLayout?.findViewById(R.id.plato_button_back)
        hamburgerButton = rootLayout?.findViewById(R.id.plato_button_hamburger)
        chatBoxFake = rootLayout?.findViewById(R.id.plato_container_chat_box_fake)
        chatBoxFakeText = chatBoxFake?.findViewById(R.id.plato_chat_box_fake)
        chatBoxFakeText?.typeface = MainActivity.Fonts.instance.regularFont
        chatBoxContainer = rootLayout?.findViewById(R.id.plato_container_chat_box)
        chatBox = chatBoxContainer?.findViewById(R.id.plato_chat_box)
        chatBox?.typeface = MainActivity.Fonts.instance.regularFont
        sendButton = chatBoxContainer?.findViewById(R.id.plato_button_send)
        gameOverLayout = rootLayout?.findViewById(R.id.game_over_layout)
        // showGameOver disables clicks, and this callback from the game-over layout turns them
        // back on.
        gameOverLayout?.inflateLayout { enableClicks() }
        newMessagesView = rootLayout?.findViewById(R.id.new_messages_view)

        setupMenuButtons(inflater)
        applyLightTheme()

        if (gameView != null) {
            attachGameView()
            setChatBox()
            // Posted so the hamburger and fake chat bar are measured before their sizes are sent
            // to the game.
            gameView?.post { updateMenuPosition() }
        }

        setupSendButton()
        updateMuteText()
        setConversationRecyclerView()
    }

    override fun onCloseRequest() {
        listener?.onConversationChanged(addressee)
    }

    /**
     * Leaves addressee unchanged when the bundle has no key.
     */
    private fun restoreAddressee(bundle: Bundle) {
        val addresseeKey = bundle.getSerializable(
            "addressee_key"
        )
        if (addresseeKey != null) {
            addressee = App.parseAddressee(addresseeKey)
        }
    }

    /**
     * Tracks the keyboard height from the visible display frame.
     */
    private fun createRootView(inflater: LayoutInflater, container: ViewGroup?) {
        // In full screen the keyboard height is the root view height minus the visible frame's
        // bottom, for example 2000 - 1200 = 800. Otherwise it is the GameView height minus the
        // visible frame height. The game is told only on a change, so repeated layout passes with
        // the same value send nothing.
        rootLayout = inflater.inflate(R.layout.plato_fragment_game, container, false) as RelativeLayout
        rootLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            rootLayout?.let { root ->
                val gv = gameView
                val r = Rect()
                var lastRoot = keyboardHeight

                if (isFullScreen) {
                    root.getWindowVisibleDisplayFrame(r)
                    val heightDiff = root.rootView.height - r.bottom
                    lastRoot = heightDiff
                } else {
                    gv?.let {
                        gv.getWindowVisibleDisplayFrame(r)
                        val heightDiff = gv.height - r.height()
                        lastRoot = heightDiff
                    }
                }

                if (lastRoot != keyboardHeight) {
                    updateGameViewHeight(lastRoot)
                    keyboardHeight = lastRoot
                }
            }
        }

        // Registered on the activity content view, not on rootLayout. removeRootLayoutListener in
        // onDestroyView undoes it.
        addGlobalLayoutListener(rootLayoutListener)
    }

    private fun setupSpinner() {
        spinnerContainer = rootLayout?.findViewById(R.id.plato_container_game_spinner)
        spinnerProgress = rootLayout?.findViewById(R.id.plato_game_spinner_progress)
        spinnerProgress?.typeface = MainActivity.Fonts.instance.boldFont
        spinnerTitle = rootLayout?.findViewById(R.id.plato_game_spinner_title)
        spinnerTitle?.typeface = MainActivity.Fonts.instance.boldFont
        // hideSpinner is decided in onCreateView before initViews, so the unsupported-type path
        // never shows progress.
        if (hideSpinner) {
            spinnerProgress?.visibility = View.GONE
            spinnerTitle?.visibility = View.GONE
            rootLayout?.findViewById<View>(R.id.plato_game_spinner)?.visibility =
                View.GONE
        }
    }

    /**
     * Marks the download pending and starts it for the session type's revision and id. Progress
     * and completion arrive through the ItemListener, and an error clears Sonic's JS cache for
     * that URL. With no session it goes straight to the load error with an OK code, so only the
     * generic text and the go-back hint are shown.
     */
    private fun downloadGame() {
        val session = gameView?.psession
        if (session != null) {
            isDownloadPending = true
            val listener = object : ItemListener {
                override fun onItemUpdated(info: GameDownload) {
                    onDownloadFinished(info)
                }

                override fun onItemChanged(percentage: Int, info: GameDownload) {
                    onDownloadStatusChanged(percentage)
                }

                override fun onError(url: String) {
                    Sonic.clearJSCache(url)
                }
            }

            GameDownloadManager.startDownload(session.type.revision, session.type.id, listener)
                .start(context!!, App.environment.game_download_uri)
        } else {
            showLoadError(
                DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OK, null),
                "Null PSession"
            )
        }
    }

    /**
     * Either outcome is applied only while the fragment is added. On success the spinner shows 100
     * percent for 100 ms before hiding, and the GameView is told which revision was downloaded.
     */
    private fun onDownloadFinished(info: GameDownload) {
        isDownloadPending = false
        runIfAdded {
            if (info.isSucceeded) {
                spinnerProgress?.text = getProgressText(100)
                Handler().postDelayed(
                    { spinnerContainer?.visibility = View.GONE },
                    100L
                )
                gameView?.onGameDownloaded(info.revision)
            } else {
                showLoadError(GameDownload.toResultInfo(info), "Game Download Error")
            }
        }
    }

    /**
     * Without a GameView the spinner stays at 0 percent, whatever value is reported.
     */
    private fun onDownloadStatusChanged(percentage: Int) {
        runIfAdded {
            if (gameView == null) {
                spinnerContainer?.visibility = View.VISIBLE
                spinnerProgress?.text = getProgressText(0)
            } else {
                spinnerContainer?.visibility = View.VISIBLE
                spinnerProgress?.text = getProgressText(percentage)
            }
        }
    }

    private fun getProgressText(percentage: Int): String {
        return getString(R.string.game_loading_progress, percentage)
    }

    /**
     * Builds the message from the generic text, an optional cause paragraph and the back hint. For
     * STORAGE it reads: generic text, blank line, disk-space text, blank line, back hint. Codes
     * other than STORAGE and NETWORK_UNAVAILABLE skip the middle paragraph. The title is stretched
     * to fill the container, and tapping it goes back.
     */
    private fun showLoadError(result: DownloadWorkerResultInfo, message: String) {
        spinnerProgress?.visibility = View.GONE
        rootLayout?.findViewById<View>(R.id.plato_game_spinner)?.visibility = View.GONE
        val error = StringBuilder().run {
            append(getString(R.string.plato_error_load_game_text))
            when (result.code) {
                DownloadWorkerResultInfo.Code.STORAGE -> {
                    append("\n\n")
                    append(getString(R.string.plato_error_load_game_disk_space))
                }
                DownloadWorkerResultInfo.Code.NETWORK_UNAVAILABLE -> {
                    append("\n\n")
                    append(getString(R.string.plato_error_load_game_network))
                }
                else -> {
                }
            }
            append("\n\n")
            append(getString(R.string.plato_error_tap_to_go_back_text))
            toString()
        }
        spinnerTitle?.text = error
        spinnerTitle?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        spinnerTitle?.setOnClickListener { activity?.onBackPressed() }
        spinnerContainer?.visibility = View.VISIBLE
        ErrorLogger.logWarning(
            "Unable to load game. $message. pSession:${gameView?.psession}. Code: ${result.code}",
            "error"
        )
    }

    /**
     * ViewGroup.addView throws if the child already has a parent, so the GameView is detached
     * first.
     */
    private fun attachGameView() {
        (gameView?.parent as ViewGroup?)?.removeView(gameView) // Ensure the GameView is not attached elsewhere

        val container: ViewGroup? = rootLayout?.findViewById(R.id.plato_container_game)
        container?.addView(gameView)

        UserActivityLogger.logActivityForSession(
            UserActivityLogger.UserActivityName.gameView,
            gameView?.psession,
            addressee
        )
    }

    /**
     * App.activeGameViews keeps one GameView per session id. An existing one is released, and all
     * downloads are cancelled, before the replacement is registered. Volume keys control the music
     * stream until onRelease finds no active views left.
     */
    private fun createGameView(session: App.PSession, addressee: Addressee): GameView {
        val existingView = App.activeGameViews[session.sessionId]
        if (existingView != null) {
            clearCaches()
            existingView.release()
        }
        val view = GameView(context!!, session, addressee, this, MoveSender())
        App.activeGameViews[session.sessionId] = view
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        UserActivityLogger.logActivityForSession(
            UserActivityLogger.UserActivityName.loadGame,
            session,
            addressee
        )
        return view
    }

    private fun removeGlobalLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        if (listener != null) {
            withViewTreeObserver { it.removeOnGlobalLayoutListener(listener) }
        }
    }

    private fun addGlobalLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        if (listener != null) {
            withViewTreeObserver { it.addOnGlobalLayoutListener(listener) }
        }
    }

    /**
     * Listeners go on the observer of the activity's content view. With no activity, nothing is
     * added or removed.
     */
    private fun withViewTreeObserver(fn: (ViewTreeObserver) -> Unit) {
        val window = activity?.window
        if (window != null) {
            val content = window.decorView.findViewById<View>(android.R.id.content)
            val vto = content.viewTreeObserver
            fn(vto)
        }
    }

    fun getPSessionId(): UUID? = gameView?.psession?.sessionId

    fun isCurrentSession(pSessionId: UUID): Boolean =
        gameView != null && gameView!!.psession.sessionId == pSessionId

    fun isCurrentAddressee(addressee: Addressee): Boolean = addressee == this.addressee

    /**
     * Checks in a fixed priority: a public group id beats a match-making pool id, which beats a
     * private Group, and anything else counts as one-to-one. Without a GameView it logs a warning
     * and returns UNSPECIFIED.
     */
    private fun getReportFrom(): ReportUserPoster.From {
        if (gameView == null) {
            ErrorLogger.logWarning("Attempt to show profile card with invalid mGameView or pSession", "error")
            return ReportUserPoster.From.UNSPECIFIED
        }
        return if (addressee?.publicGroupId != null) {
            ReportUserPoster.From.ROOM_GAMES_CHAT
        } else if (gameView?.psession?.mm_pool_id != null) {
            ReportUserPoster.From.MATCH_MADE_GAMES
        } else if (addressee is Group) {
            ReportUserPoster.From.PRIVATE_GROUP_CHAT
        } else {
            ReportUserPoster.From.ONE_TO_ONE_CHAT
        }
    }

    /**
     * Adds the chat adapter's text messages, so the report carries the in-game conversation.
     */
    override fun createReportParams(reportedPlayerName: String?): ReportUserPoster.Params {
        val params = ReportUserPoster.Params()
        params.from = getReportFrom()
        params.sessionIds = listOf(getPSessionId())
        params.reportedName = reportedPlayerName
        params.setMessages(adapter?.textMessages)
        return params
    }

    /**
     * Does nothing until the session has a turn value. If any view's seat index is beyond the
     * current players list, the seat layout goes back through onProfileLayoutUpdated and this pass
     * stops.
     */
    private fun updatePlayerViews() {
        val session = gameView?.psession ?: return
        if (session.is_turn == null) return
        val playerViews = playerViews ?: return

        for (playerView in playerViews) {
            if (session.players.size <= playerView.seat) {
                onProfileLayoutUpdated()
                return
            }
            updatePlayerView(playerView, session)
        }
    }

    /**
     * A view counts as seated only when its seat is at least 0 and that player is among the
     * participants. On my turn the status dot and name are hidden and the blue pill shows. On
     * another player's turn only the dot is updated. With no turn, the name shows and the pill and
     * border are cleared.
     */
    private fun updatePlayerView(playerView: SeatView, session: App.PSession) {
        val hasSeat = playerView.seat > -1 && session.participants.contains(session.players[playerView.seat])
        val turn = Util.containsSeat(session.is_turn, playerView.seat)
        if (turn) {
            playerView.border.setBackgroundResource(R.drawable.plato_shape_circle_transparent_center)
            if (playerView.seat == session.my_seat) {
                playerView.onlineStatus.visibility = View.GONE
                playerView.name.visibility = View.GONE
                playerView.bluePill.visibility = View.VISIBLE
            } else {
                playerView.onlineStatus.visibility = if (hasSeat) View.VISIBLE else View.INVISIBLE
            }
        } else {
            playerView.onlineStatus.visibility = if (hasSeat) View.VISIBLE else View.INVISIBLE
            playerView.name.visibility = View.VISIBLE
            playerView.bluePill.visibility = View.GONE
            playerView.border.background = null
        }
    }

    private fun hideGameUi() {
        profileViewsContainer?.visibility = View.GONE
        backButton?.visibility = View.GONE
        hamburgerButton?.visibility = View.GONE
    }

    /**
     * The menu layout is inflated once and reused for each popup. A second hamburger tap dismisses
     * the popup, and the popup's dismiss listener resets isMenuShowing when it closes any other
     * way.
     */
    private fun setupMenuButtons(inflater: LayoutInflater) {
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.element_padding_large)
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.element_padding_default)

        backButton?.setOnClickListener {
            backButton?.background = null
            activity?.onBackPressed()
        }

        val menu = inflater.inflate(R.layout.plato_menu, null) as LinearLayout
        hamburgerButton?.setOnClickListener { anchor ->
            if (isMenuShowing) {
                dismissPopup()
            } else {
                // The game's own menu buttons fill the menu (MenuPopupClickListener shows it).
                MenuPopupClickListener(this, menu, horizontalMargin, verticalMargin).onClick(anchor)
                popupWindow?.setOnDismissListener { isMenuShowing = false }
                isMenuShowing = true
            }
        }
    }

    /**
     * Modal and modeless dialogs both dim the seats and menu to 0.2 alpha. Only a modal dialog
     * also blocks the menu button.
     */
    override fun setDialogState(state: GameView.DialogState) {
        when (state) {
            GameView.DialogState.MODAL -> {
                setContentAlpha(0.2f)
                hamburgerButton?.isClickable = false
            }
            GameView.DialogState.MODELESS -> {
                setContentAlpha(0.2f)
                hamburgerButton?.isClickable = true
            }
            GameView.DialogState.NONE -> {
                setContentAlpha(1f)
                hamburgerButton?.isClickable = true
            }
        }
    }

    /**
     * With a GameView, the back press goes to the game and true is returned. Without one, the game
     * UI is closed and false is returned.
     */
    override fun hasCustomBack(): Boolean {
        if (gameView != null) {
            gameView?.onBackPressed()
            return true
        } else {
            closeGame()

            return false
        }
    }

    /**
     * When the addressee is a group with a public group id, that public group's own conversation
     * is marked read as well.
     */
    private fun closeGame() {
        dismissPopup()
        hideGameUi()
        addressee?.let {
            App.markConversationRead(it)
            val pgid = it.publicGroupId
            // The group needs to be marked read too (if we are in a game group)
            if (Addressee.isGroup(it) && pgid != null) {
                App.markConversationRead(GroupManager.instance.getAddressee(pgid))
            }
        }
    }

    /**
     * Calls App.reinviteSession with the current session and addressee. showGameOver uses it as
     * the rematch action.
     */
    private fun showProfileCard() {
        val addressee = addressee
        if (addressee != null) {
            val gameView = gameView
            if (gameView != null) {
                App.reinviteSession(gameView.psession, addressee)
            }
        }
    }

    private fun removeRootLayoutListener() {
        removeGlobalLayoutListener(rootLayoutListener)
        rootLayoutListener = null
    }

    private fun removeFocusLayoutListener() {
        removeGlobalLayoutListener(focusLayoutListener)
        focusLayoutListener = null
    }

    /**
     * Nulls popupWindow after dismissing, so a repeat call does nothing.
     */
    internal fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * Switches the chat editor to answering a game keyboard request. Setting sonicState makes
     * later keyboard heights report as game-driven, and the chat list is hidden with its alpha
     * saved. intentText "number", "phone" or "datetime" picks that input class; anything else
     * keeps multi-line text. The request's hint prefills the editor text, its title becomes the
     * editor hint, and a length filter applies unless maxLength is -1.
     */
    override fun showKeyboard(request: Sonic.KeyboardRequest) {
        if (isSonicActive) return
        sonicState = 1
        var type = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        request.intentText?.let {
            when (it) {
                "number" -> type = InputType.TYPE_CLASS_NUMBER
                "phone" -> type = InputType.TYPE_CLASS_PHONE
                "datetime" -> type = InputType.TYPE_CLASS_DATETIME
            }
        }

        // Saved so resetChatBox can restore the list. It is 0 when the recycler is missing.
        chatBoxAlpha = conversationRecycler?.alpha ?: 0f
        conversationRecycler?.alpha = 0f
        adapter?.isHidden = true
        isSonicActive = true
        chatBox?.inputType = type
        if (!isChatOpen) {
            openChatBox()
        } else {
            // With the editor already open, the current keyboard height is resent, now flagged as
            // game-driven by sonicState 1.
            updateGameViewHeight(keyboardHeight)
        }

        if (request.hint?.isEmpty() == false) {
            clearChatText()
            chatBox?.append(request.hint)
        }

        if (request.title != null) {
            chatBox?.hint = request.title
        }

        if (request.maxLength != -1)
            chatBox?.filters = arrayOf(InputFilter.LengthFilter(request.maxLength))

        sonicInfo = request
    }

    /**
     * Returns the editor text after Util.processText. A null editor yields the string "null"
     * before processing.
     */
    override fun getLabel(): String {
        val text = chatBox?.text.toString()
        return Util.processText(text, activity)
    }

    /**
     * Restarts a download that onPause interrupted, provided the GameView still exists.
     */
    override fun onResume() {
        super.onResume()
        addressee?.let { resetAddressee(it) }
        if (isDownloadCancelled && gameView != null) {
            isDownloadCancelled = false
            downloadGame()
        }
    }

    override fun onStop() {
        super.onStop()

        resetChatBox()

        if (isChatOpen) {
            Util.hideKeyboardForFragment(this)
        }
    }

    /**
     * The layout listeners live on the activity's observer. They have to be removed here, or they
     * would keep calling into this fragment after its views are gone.
     */
    override fun onDestroyView() {
        removeFocusLayoutListener()
        removeRootLayoutListener()
        removeChatBoxTextChangedListener(chatBox)
        chatBox = null
        super.onDestroyView()
    }

    /**
     * Drops this session from the active views map. The volume stream is reset only when no other
     * game view remains.
     */
    override fun onRelease() {
        App.activeGameViews.remove(getPSessionId())
        if (App.activeGameViews.isEmpty()) {
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
        }
        gameView = null
    }

    override fun onPause() {
        super.onPause()
        gameView?.let {
            UserActivityLogger.logActivityForSession(
                UserActivityLogger.UserActivityName.exitGame,
                it.psession,
                addressee
            )
        }
        // Pending downloads are cancelled on every pause (this game's is restarted on resume), and
        // the game-over dismiss listener is cleared.
        clearCaches()
        // Remembers whether clearCaches just interrupted this fragment's download.
        isDownloadCancelled = isDownloadPending
        dismissPopup()
        gameOverLayout?.clearDismissListener()
        Util.hideKeyboardForFragment(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        addressee?.let { outState.putSerializable("addressee_key", it.key) }
        outState.putSerializable("session_id", getPSessionId())
        outState.putBoolean("full_screen_enabled_key", isFullScreen)
    }

    /**
     * Dims the seat views, their names and status dots, and the menu button, but not the GameView
     * or the chat.
     */
    fun setContentAlpha(alpha: Float) {
        playerViews?.let {
            for (playerView in it) {
                playerView.alpha = alpha
                playerView.name.alpha = alpha
                playerView.onlineStatus.alpha = alpha
            }
        }
        hamburgerButton?.alpha = alpha
    }

    override fun onTurnUpdated() {
        updatePlayerViews()
    }

    /**
     * Builds a seat's container: the status dot is radius/3 square and the name text is radius/1.6
     * px, so radius 48 gives a 16 px dot and 30 px text. Above and below layouts put a container
     * radius*6 wide under the player and add the pill to the shared profile container. Left and
     * right layouts put the pill inside a container radius*2 high beside the player. Nothing is
     * built when the fragment is not added.
     */
    private fun setupPlayerView(playerView: SeatView, radius: Int) {
        val context = context
        if (context == null || !isAdded) {
            return
        }

        playerView.container = LinearLayout(context)
        // Online Status
        playerView.onlineStatus.id = View.generateViewId()
        playerView.onlineStatus.setBackgroundResource(R.drawable.plato_image_online)
        val onlineStatusSize = radius / 3
        val onlineStatusLParams = LinearLayout.LayoutParams(onlineStatusSize, onlineStatusSize)
        onlineStatusLParams.marginEnd = 3
        onlineStatusLParams.topMargin =
            resources.getDimensionPixelSize(R.dimen.game_online_status_top_margin)
        playerView.name.id = View.generateViewId()
        val nameTextSize = (radius / 1.6).toFloat()
        playerView.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize)
        playerView.name.setTextColor(textColor)

        Util.stylePillBlue(playerView.bluePill)
        playerView.bluePill.setText(R.string.plato_your_turn)
        playerView.bluePill.visibility = View.GONE

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val bluePillLParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        if (playerView.idLayout != GameView.ProfileLayout.Direction.LEFT &&
            playerView.idLayout != GameView.ProfileLayout.Direction.RIGHT
        ) {
            // Stack the blue pill below the player
            playerView.bluePill.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.game_you_turn_label_text_size)
                    .toFloat()
            )
            playerView.bluePill.minWidth = radius * 5
            playerView.bluePill.gravity = Gravity.CENTER
            playerView.container!!.gravity = Gravity.CENTER
            val containerLParams = RelativeLayout.LayoutParams(
                radius * 6,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            containerLParams.addRule(RelativeLayout.BELOW, playerView.id)
            // Blue pill & name header are centered on the player's circle
            bluePillLParams.addRule(RelativeLayout.BELOW, playerView.id)
            // For marginStart 300 and radius 48 this is 300 - 72 = 228, minus the vertical
            // correction dimension. The pill below uses the same 228 without the correction.
            containerLParams.marginStart = (((playerView.layoutParams as RelativeLayout.LayoutParams).marginStart - radius * 1.5).toInt() - resources.getDimensionPixelSize(
                R.dimen.game_online_status_vertical_container_margin_error))
            bluePillLParams.marginStart = ((playerView.layoutParams as RelativeLayout.LayoutParams).marginStart - radius * 1.5).toInt()
            if (playerView.idLayout == GameView.ProfileLayout.Direction.ABOVE) {
                // Above the player, the container and pill are pulled up by 2.8 radii. For radius
                // 48, -134.4 truncates to a top margin of -134.
                containerLParams.topMargin = (-(radius * 2.8)).toInt()
                bluePillLParams.topMargin = containerLParams.topMargin
            }
            playerView.container?.layoutParams = containerLParams
            playerView.bluePill.layoutParams = bluePillLParams
            profileViewsContainer?.addView(playerView.bluePill)
        } else {
            playerView.bluePill.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize)
            playerView.container?.gravity = Gravity.CENTER_VERTICAL
            val containerLParam = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                radius * 2
            )
            // Stack the container left or right of the player
            if (playerView.idLayout == GameView.ProfileLayout.Direction.LEFT) {
                containerLParam.addRule(RelativeLayout.ALIGN_END, playerView.id)
                containerLParam.topMargin =
                    (playerView.layoutParams as RelativeLayout.LayoutParams).topMargin
                // ALIGN_END with a marginEnd of one diameter (radius*2) plus the correction
                // dimension places the container to the left of the player's end edge.
                containerLParam.marginEnd = radius * 2 + resources.getDimensionPixelSize(R.dimen.game_online_status_horizontal_container_margin_error)
            } else {
                containerLParam.addRule(RelativeLayout.END_OF, playerView.id)
                containerLParam.marginStart = radius / 4
                containerLParam.topMargin =
                    (playerView.layoutParams as RelativeLayout.LayoutParams).topMargin
            }
            playerView.container?.layoutParams = containerLParam
            playerView.bluePill.layoutParams = bluePillLParams
            playerView.container?.addView(playerView.bluePill)
        }
        playerView.onlineStatus.layoutParams = onlineStatusLParams
        playerView.container?.addView(playerView.onlineStatus)
        playerView.name.layoutParams = layoutParams
        playerView.container?.addView(playerView.name)
        profileViewsContainer?.addView(playerView.container)
    }

    /**
     * Accepts a new frame only when none is recorded yet or the frame got shorter, and only when
     * its bottom is under 90 percent of the display height. Example: on a 2000 px display a bottom
     * of 1200 is below 1800, so windowHeight becomes 1200 and the editor is shown, while a bottom
     * of 1900 is ignored. Outside full screen the frame runs from 0 to the GameView's height.
     */
    private fun setVisibleScreenBoundsIfPossible() {
        val windowVisibleDisplayFrame = Rect()
        if (isFullScreen) {
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
        } else {
            windowVisibleDisplayFrame.top = 0
            windowVisibleDisplayFrame.bottom = gameView?.height ?: 0
        }

        runIfAdded {
            if (windowHeight > windowVisibleDisplayFrame.bottom || windowHeight == 0) {
                val display = Util.getDisplay()
                val size = Point()
                display.getSize(size)
                val bottom = windowVisibleDisplayFrame.bottom
                if (bottom < size.y * 0.9) {
                    windowHeight = bottom
                    visibleTop = windowVisibleDisplayFrame.top
                    showChatBox()
                }
            }
        }
    }

    /**
     * Sends the game the fake bar's height and the hamburger's vertical centre. Full screen uses
     * screen coordinates; otherwise it uses the button's y within its parent. It returns early if
     * any view is missing.
     */
    private fun updateMenuPosition() {
        val chatBoxFake = chatBoxFake ?: return
        val chatBoxFakeHeight = chatBoxFake.height
        val hamburgerHeight = hamburgerButton?.height ?: return
        val hamburgerY = hamburgerButton?.y ?: return
        if (isFullScreen) {
            val location = IntArray(2)
            hamburgerButton?.getLocationOnScreen(location)
            gameView?.onLayoutSizeChanged(chatBoxFakeHeight, location[1] + hamburgerHeight / 2)
        } else {
            gameView?.onLayoutSizeChanged(chatBoxFakeHeight, (hamburgerY + hamburgerHeight / 2).toInt())
        }
    }

    /**
     * The flag tells the game whether the keyboard belongs to its own request (sonicState 1).
     */
    private fun updateGameViewHeight(height: Int) {
        gameView?.setKeyboardHeight(height, sonicState == 1)
    }

    /**
     * Used while the game-over layout is shown. enableClicks undoes it from that layout's
     * callback.
     */
    private fun disableClicks() {
        hamburgerButton?.isClickable = false
        backButton?.isClickable = false
        playerViews?.let {
            for (cb in it) {
                cb.player.isClickable = false
            }
        }
    }

    private fun enableClicks() {
        hamburgerButton?.isClickable = true
        backButton?.isClickable = true
        playerViews?.let {
            for (cb in it) {
                cb.player.isClickable = true
            }
        }
    }

    /**
     * The new-message badge shows only with a GameView, unmuted chat and a closed editor. After
     * the add, the previous last item sits at itemCount - 2, so the list was at the bottom if that
     * row was the last visible one. Example: 10 items with index 9 visible, and itemCount now 11,
     * gives 9 == 11 - 2. Messages not addressed to me always scroll.
     */
    fun addMessage(message: ChatTextMessage) {
        val adapter = adapter ?: return
        val recycler = conversationRecycler ?: return
        if (gameView != null && (gameView?.psession == null || !gameView!!.psession.mute) && !isChatOpen) {
            newMessagesView?.onNewMessage(message)
        }
        adapter.addMessage(message)

        // Scroll for own messages, or when the list is already at the bottom
        val isOwnMessage = message.status != Message.Status.TO_ME
        val isAtBottom =
            (recycler.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == adapter.itemCount - 2
        if (isOwnMessage || isAtBottom) {
            scrollToBottom()
        }
    }

    fun updateMessageStatus(nativeId: Long, status: Message.Status) {
        adapter?.updateStatus(nativeId, status)
    }

    /**
     * A null session is ignored, and ratings update only while the fragment is attached.
     */
    fun updateGameStats(session: App.PSession?) {
        if (session == null) {
            return
        }

        runIfAdded {
            gameOverLayout?.updateRatings(session)
        }
    }

    /**
     * Messages stack from the bottom, and the list stays hidden until showChatBox. A tap on empty
     * list space, on the game root or from the adapter's callback closes the editor. The first
     * page is requested with Long.MAX_VALUE as the time bound.
     */
    private fun setConversationRecyclerView() {
        adapter = MessageAdapter { resetChatBox() }
        conversationRecycler = rootLayout?.findViewById(R.id.game_conversation_recycler_view)
        conversationRecycler?.adapter = adapter
        val layoutManager = LinearLayoutManager(context)
        layoutManager.stackFromEnd = true
        conversationRecycler?.layoutManager = layoutManager
        conversationRecycler?.setHasFixedSize(true)
        conversationRecycler?.visibility = View.GONE

        // Load older messages when near top
        conversationRecycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Once the first visible row is within 32 rows of the top, the next older page is
                // requested from the adapter's oldest timestamp. isLoadingOlder stops a request on
                // every scroll event until that page arrives.
                if (!isLoadingOlder &&
                    (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() < 32
                ) {
                    adapter?.let {
                        App.loadMessages(
                            this@GameFragment,
                            addressee,
                            it.firstTimestamp,
                            true
                        )
                        isLoadingOlder = true
                    }
                }
            }
        })

        conversationRecycler?.setOnEmptyAreaClickListener { resetChatBox() }
        val gameRoot = rootLayout?.findViewById<View>(R.id.fragment_game_root)
        gameRoot?.setOnClickListener { resetChatBox() }

        // Load the first page
        App.loadMessages(this, addressee, Long.MAX_VALUE, true)
    }

    /**
     * Prepends the older page and lets the scroll listener ask for the next one.
     */
    override fun onMessagesLoaded(olderMessages: ArrayList<Message>) {
        isLoadingOlder = false
        val newTextMessages = olderMessages.map { it as ChatTextMessage }
        adapter?.prependMessages(newTextMessages)
    }

    /**
     * Wires the editor. The back key and IME done reset the input state. Taps on the fake bar open
     * the real editor and clear sonicState, so keyboard heights are no longer flagged as
     * game-driven. A text watcher forwards each edit to the game thread during multi-line keyboard
     * requests.
     */
    fun setChatBox() {
        updateChatBoxVisibility()
        chatBox?.editTextBackClick = {
            resetInputState()
            gameView?.hideKeyboard()
        }
        val chatBox = chatBox
        val sendButton = sendButton
        if (chatBox != null && sendButton != null)
            setChatBoxTextChangedListener(chatBox, sendButton, addressee, iconColor)

        this.chatBox?.setOnClickListener {
            openChatBox()
        }
        chatBoxFakeText?.setOnClickListener {
            openChatBox()
            sonicState = 0
            adapter?.isHidden = isSonicActive
        }
        chatBoxFakeText?.setOnLongClickListener {
            openChatBox()
            sonicState = 0
            adapter?.isHidden = isSonicActive
            true
        }
        // Send the message on the IME done action
        this.chatBox?.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Goes through the send button, so game answers and chat sends share the same path
                // in sendChatMessage.
                this.sendButton?.callOnClick()
                Util.hideKeyboardForFragment(this)
                resetInputState()
            }
            // Returns true for every action, which marks it consumed so the IME's default handling
            // does not run.
            true
        }
        this.chatBox?.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        this.chatBox?.addTextChangedListener(LengthTextWatcher { _: Int, _: Editable ->
            if (sonicInfo != null) {
                // Skipped while clearChatText empties the editor, so the game receives only the
                // user's edits.
                if (sonicInfo!!.multiline && !isClearingChatBox) {
                    gameView?.thread?.postChatChanged(getLabel())
                }
            }
        })
    }

    /**
     * Shows any given message in the error dialog, closes the game UI and moves the activity to
     * its next fragment.
     */
    override fun onBackPressIgnored(messageToDisplay: String?) {
        runIfAdded {
            messageToDisplay?.let { message -> showV8ErrorDialog(message) }
            closeGame()
            it.showNextFragment()
        }
    }

    /**
     * One SeatView per profile layout is created, from that layout's position and direction, only
     * while playerViews is null. Later calls reuse the views and just reassign seats through
     * refreshSession.
     */
    override fun onProfileLayoutUpdated() {
        val gv = gameView ?: return
        val ctx: Context = context ?: return
        val players = gv.psession.players
        if (players == null || players.isEmpty()) {
            return
        }

        val layouts = gameView!!.profileLayouts
        val radius = gameView!!.profileRadius
        val length = layouts.size

        if (playerViews == null && length > 0) {
            playerViews = Array(length) {
                val sv = SeatView(ctx, radius, layouts[it].position, layouts[it].direction)
                profileViewsContainer?.addView(sv)
                sv
            }
        }
        refreshSession()
    }

    /**
     * The fake bar is hidden while the editor is open. Otherwise it shows only to seated players,
     * or in a private group that is neither public nor match-made.
     */
    fun updateChatBoxVisibility() {
        gameView?.let {
            val isPlayer = it.psession.hasSeat()
            val mGroup = addressee as? Group
            val isGroupChat = mGroup != null && !mGroup.isPublic() && !mGroup.isMatchMade
            val hideChatBox = isChatOpen || (!isGroupChat && !isPlayer)
            chatBoxFake?.visibility = if (hideChatBox) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Applies only when the game type's UI data names the "light" theme. Icons, bar backgrounds
     * and text then switch to dark on light, and iconColor and textColor are replaced for later
     * use.
     */
    private fun applyLightTheme() {
        val gameView = gameView

        if (gameView != null && "light" == gameView.psession.type.uiData.colorTheme) {
            hamburgerButton?.setColorFilter(MainActivity.Palette.instance.actionButtonColor)
            backButton?.setColorFilter(MainActivity.Palette.instance.actionButtonColor)
            chatBoxFake?.setBackgroundResource(R.drawable.plato_shape_gray_stroke_bg)
            chatBoxContainer?.setBackgroundResource(R.drawable.plato_shape_gray_stroke_bg)

            chatBox?.setTextColor(Color.BLACK)
            chatBoxFakeText?.setTextColor(Color.BLACK)
            val grayColor = ContextCompat.getColor(
                context!!,
                R.color.plato_gray_hint_color
            )
            chatBox?.setHintTextColor(grayColor)
            chatBoxFakeText?.setHintTextColor(grayColor)

            iconColor = MainActivity.Palette.instance.chatBarTintColor
            textColor = Color.BLACK
        }
    }

    private fun setupSendButton() {
        sendButton?.setColorFilter(iconColor)
        sendButton?.setOnClickListener { sendChatMessage() }
    }

    /**
     * Tapping the label flips the session's mute flag and redraws the label. Muted shows the
     * chat-off text in the winner green colour.
     */
    internal fun updateMuteText() {
        val gameView = gameView ?: return
        val mute = gameView.psession.mute
        val muteView2 = rootLayout?.findViewById<TextView>(R.id.plato_mute_text)
        muteView2?.setTextColor(if (mute) MainActivity.Palette.instance.greenWinnerColor else iconColor)
        muteView2?.typeface = MainActivity.Fonts.instance.semiboldFont
        muteView2?.setText(if (mute) R.string.chat_off else R.string.chat_on)
        muteView2?.setOnClickListener {
            gameView.psession.mute = !gameView.psession.mute
            updateMuteText()
        }
    }

    /**
     * Applied after 10 ms. Hiding removes both bars, while showing restores only the fake bar and
     * leaves the editor to openChatBox.
     */
    override fun setChatVisible(visible: Boolean) {
        if (isChatOpen) {
            Util.hideKeyboardForFragment(this)
        }

        rootLayout?.postDelayed({
            if (!visible) {
                chatBoxFake?.visibility = View.GONE
                chatBoxContainer?.visibility = View.GONE
            } else {
                chatBoxFake?.visibility = View.VISIBLE
            }
        }, 10L)
    }

    /**
     * Looks up the SKU among the game's catalog entries by numeric id. An unknown id is logged and
     * nothing opens.
     */
    override fun showItemPurchaseDialog(gameSkuId: Int) {
        runIfAdded {
            val game = gameView?.psession?.type ?: return@runIfAdded
            val relevantSku: Sku? = Catalog.getSkusForGame(game.id).firstOrNull { sku ->
                sku.skuId == gameSkuId.toLong()
            }

            if (relevantSku == null) {
                ErrorLogger.logWarning(
                    "Unable to show item purchase dialog for item that does not exist in the catalog. GameId: ${game.id}, GameSkuId: ${gameSkuId}",
                    "error"
                )
                return@runIfAdded
            }
            listener?.onShowItemPurchase(
                game,
                relevantSku.sku,
                gameView?.psession,
                addressee,
                null
            )
        }
    }

    /**
     * Passes the id to GroupsAsyncDB.deleteTable and forwards any non-null table it returns to the
     * host's onGroupSelected.
     */
    override fun onUuidReceived(id: UUID) {
        GroupsAsyncDB.deleteTable(id) { table: PublicGroupTable? ->
            if (table != null) {
                listener?.onGroupSelected(table)
            }
        }
    }

    /**
     * Marks the chat open, hides the navigation buttons and the fake bar, and focuses the editor
     * with the keyboard. If the visible height is already known (windowHeight - chatBoxHeight >
     * 0), the editor is placed at once. Otherwise a layout listener and a 400 ms fallback call
     * setVisibleScreenBoundsIfPossible to measure it.
     */
    private fun openChatBox() {
        if (!isAdded) {
            return
        }

        isChatOpen = true
        backButton?.visibility = View.GONE
        hamburgerButton?.visibility = View.GONE

        // Only one focus listener exists at a time, and showChatBox removes it after the first
        // placement.
        if (focusLayoutListener == null && !isKeyboardShown) {
            focusLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                setVisibleScreenBoundsIfPossible()
            }
            addGlobalLayoutListener(focusLayoutListener)
        }

        chatBoxFake?.visibility = View.GONE

        val offset = windowHeight - chatBoxHeight
        if (offset > 0) {
            showChatBox()
        }

        chatBox?.requestFocus()
        Util.showKeyboard(chatBox)
        Handler().postDelayed({
            if (!isKeyboardShown) {
                setVisibleScreenBoundsIfPossible()
            }
        }, 400)
        adapter?.isHidden = isSonicActive
    }

    /**
     * Sets the editor's top margin to windowHeight - chatBoxHeight - visibleTop, and the list's
     * bottom margin to the anchor height minus that offset. Example: 1200 - 120 - 60 = 1020, and
     * with a 2000 px root in full screen the list gets a 980 bottom margin, ending where the
     * editor starts.
     */
    private fun showChatBox() {
        val offset = windowHeight - chatBoxHeight - visibleTop
        val params = chatBoxContainer?.layoutParams as? RelativeLayout.LayoutParams
        params?.setMargins(0, offset, 0, 0)
        chatBoxContainer?.layoutParams = params
        chatBoxContainer?.visibility = View.VISIBLE
        chatBoxFake?.visibility = View.GONE

        conversationRecycler?.let {
            it.visibility = View.VISIBLE
            // Full screen measures from the root layout's height; otherwise from the recorded
            // windowHeight.
            val anchorHeight = if (isFullScreen) rootLayout!!.height else windowHeight
            val margin = anchorHeight - offset
            Util.setBottomMargin(it, margin)
        }

        newMessagesView?.clearMessages()
        // Marking the keyboard as shown keeps the 400 ms fallback in openChatBox from measuring
        // again.
        isKeyboardShown = true
        removeFocusLayoutListener()
        scrollToBottom()
    }

    /**
     * During a game keyboard request the text goes to the game, even when empty. Otherwise only
     * non-empty text is sent as chat to the addressee and logged. The editor is cleared in both
     * cases.
     */
    private fun sendChatMessage() {
        val label = getLabel()
        if (isSonicActive) {
            sendTextToGame(label)
        } else if (label.isNotEmpty()) {
            MessageManager.instance.sendTextMessage(label, addressee)
            gameView?.let {
                UserActivityLogger.logActivityForSession(
                    UserActivityLogger.UserActivityName.chatInGame,
                    it.psession,
                    addressee
                )
            }
        }
        clearChatText()
    }

    private fun sendTextToGame(label: String) {
        gameView?.submitKeyboardResult(label)
    }

    private fun clearChatText() {
        isClearingChatBox = true
        chatBox?.setText("")
        isClearingChatBox = false
    }

    /**
     * Returns early on an empty list, where itemCount - 1 would be -1.
     */
    private fun scrollToBottom() {
        val adapter = adapter
        if (adapter == null || adapter.itemCount == 0) {
            return
        }
        conversationRecycler?.smoothScrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Hands the current text to the game as it cancels the game's keyboard request.
     */
    private fun sendChatBoxText() {
        gameView?.cancelKeyboard(getLabel())
    }

    /**
     * Closes the editor. An active game keyboard request is cancelled with the current text and
     * the list alpha is restored. Then the navigation buttons return, the list and editor hide,
     * and the fake bar is refreshed.
     */
    private fun resetChatBox() {
        val wasSonicActive = isSonicActive
        if (isSonicActive) {
            sendChatBoxText()
            conversationRecycler?.alpha = chatBoxAlpha
        }

        sonicInfo = null
        isSonicActive = false
        isChatOpen = false
        backButton?.visibility = View.VISIBLE
        hamburgerButton?.visibility = View.VISIBLE
        conversationRecycler?.visibility = View.GONE
        chatBoxContainer?.visibility = View.GONE

        updateChatBoxVisibility()

        // Re-announces the full-screen setting to the host on every close.
        listener?.onFullScreenChanged(isFullScreen)

        // Mirror the typed text on the fake chat box
        val text = if (wasSonicActive) {
            clearChatText()
            ""
        } else chatBox?.text.toString()
        // Chat drafts stay visible on the fake bar, but text typed for the game was cleared just
        // above, so it never appears as a chat draft.
        chatBoxFakeText?.text = text
        chatBox?.let {
            it.setHint(R.string.plato_chat_hint)
            Util.hideKeyboard(it)
        }
    }

    /**
     * Restores plain multi-line text input and drops any length filter left by a game request
     * after closing the editor.
     */
    private fun resetInputState() {
        chatBox?.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE

        resetChatBox()

        chatBox?.filters = arrayOf()

        if (isSonicActive) {
            clearChatText()
        }
    }

    override fun hideKeyboard() {
        Util.hideKeyboardForFragment(this)
        resetInputState()
    }

    /**
     * Sends the current session to the server again through Network.sendSessionUpdate.
     */
    override fun resetSynchronization() {
        if (gameView != null) {
            Network.sendSessionUpdate(gameView!!.psession)
        }
    }

    override fun showV8Exception(stacktrace: String) {
        runIfAdded {
            showV8ErrorDialog(stacktrace)
        }
    }

    /**
     * Only one error dialog shows at a time. Developer builds show the raw message at 8 sp, and
     * other builds show a fixed description. The flag clears on dismiss; when the titled-dialog
     * helper returns null, the flag is never set.
     */
    private fun showV8ErrorDialog(message: String) {
        if (isErrorDialogShowing) {
            return
        }
        runIfAdded {
            if (DeveloperTools.instance.isDev) {
                val dialogBuilder = AlertDialog.Builder(it)

                dialogBuilder.setTitle(R.string.plato_error)
                dialogBuilder.setMessage(message)
                dialogBuilder.setPositiveButton(R.string.plato_ok, null)
                dialogBuilder.setOnDismissListener {
                    isErrorDialogShowing = false
                }
                val dialog = dialogBuilder.show()
                val messageText = dialog.findViewById<TextView>(android.R.id.message)
                messageText?.textSize = 8.0f
                isErrorDialogShowing = true
            } else {
                val dialogue = PopupUtils.showTitledDialog(
                    it,
                    R.string.plato_error,
                    getString(R.string.v8_error_dialog_description),
                    R.string.plato_ok
                )
                if (dialogue != null) {
                    dialogue.setOnDismissListener { isErrorDialogShowing = false }
                    isErrorDialogShowing = true
                }
            }
        }
    }

    /**
     * Removes the message with that native id from the list.
     */
    override fun onDelayElapsed(nativeId: Long) {
        adapter?.removeMessage(nativeId)
    }

    /**
     * Needs a session, an addressee, an added fragment and a game-over layout. Clicks stay
     * disabled until the layout calls back.
     */
    override fun showGameOver() {
        val session = gameView?.psession ?: return
        val groupChat = addressee

        if (groupChat != null && isAdded && gameOverLayout != null) {
            disableClicks()

            val shouldHideRematch = !Addressee.isGroup(groupChat) && session.meCreatedGame
            val onRematchButtonClickListener: (() -> Unit) = { showProfileCard() }

            runIfAdded(GameOverCallback(this, session, groupChat, !shouldHideRematch, onRematchButtonClickListener))
        }
    }

    /**
     * Sets which stream the activity's volume keys control, and does nothing when the fragment is
     * not added.
     */
    private fun setVolumeControlStream(streamType: Int) {
        runIfAdded { it.volumeControlStream = streamType }
    }
}
