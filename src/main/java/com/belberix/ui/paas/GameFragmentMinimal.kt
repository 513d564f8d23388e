/*
 * Hosts a developer game session: the URL field names a game bundle that is downloaded, then a
 * socket connection to a game server supplies the session data, and the game is shown in a
 * GameView. Control runs from the launch button through loadGame, the download listener,
 * handleLaunchResult, createGameClient and connect, and on to onJsonMessage, which builds the
 * session and calls launchGame. Moves made in the game go out through the socket, and packets from
 * the server go into the game view. The gameEnded flag decides whether a failed connection is
 * retried. The URL fields are saved to preferences on launch and restored when the view is
 * created.
 */
package com.belberix.ui.paas

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belberix.App
import com.belberix.GameView
import com.belberix.ReportUserPoster
import com.belberix.Sonic
import com.belberix.addressee.Individual
import com.belberix.download.DownloadWorkerResultInfo
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity
import com.belberix.utils.DeveloperTools
import com.plato.android.R
import java.lang.ref.WeakReference
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.AppLogger
import unnamed.DevSettings
import unnamed.GameDownload
import unnamed.GameDownloadManager
import unnamed.GameType
import unnamed.GameUiData
import unnamed.ItemListener
import unnamed.LocaleData
import unnamed.MinimalClient
import unnamed.ResponseCallback
import unnamed.SessionEventListener
import unnamed.SocketConnection

/**
 * Implements the game view's listener, though many of its callbacks only write a debug log.
 */
class GameFragmentMinimal : Fragment(), GameView.GameListener {
    /**
     * Filled in onAttach and read with get() at each use, so every caller has to handle a null
     * activity.
     */
    private var activityRef = WeakReference<Activity>(null)
    private var gameView: GameView? = null
    private var rootLayout: RelativeLayout? = null
    private var baseUrl: String? = null
    private var gameName: String? = null
    private var launchContainer: ViewGroup? = null
    private var loaderContainer: ViewGroup? = null
    private var loaderProgressText: TextView? = null
    private var gameContainer: ViewGroup? = null
    private var networkStatusText: TextView? = null
    private var gameUrlField: TextView? = null
    private var wsUrlField: TextView? = null
    /**
     * Stops a second V8 error dialog from opening while one is showing, and the dialog's dismiss
     * listener clears it.
     */
    private var errorShown = false
    private var gameClient: SocketConnection? = null
    private var session: App.PSession? = null
    /**
     * While true, connect's failure callback does not schedule a reconnect. onDestroy and
     * closeGame set it, and loadGame clears it.
     */
    private var gameEnded = false
    /**
     * Runs the delayed reconnects that connect schedules, and onDestroy cancels any that are still
     * pending.
     */
    private val handler = Handler()
    private var launchButton: Button? = null
    private var hamburgerButton: ImageButton? = null
    /**
     * Stays true for 500 ms after the menu opens. A tap on the dim background in that time clears
     * the background first and removes it only after a delay.
     */
    private var menuClosing = false
    private var menuPopup: PopupWindow? = null
    override fun getLabel(): String {
        return ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is attached to a context that is not an Activity.
        activityRef = WeakReference(context as Activity)
    }

    override fun onDestroy() {
        gameEnded = true
        // Cancels a pending createGameClient, and because gameEnded is already true, the
        // disconnect below cannot schedule a new one.
        handler.removeCallbacksAndMessages(null)
        gameClient?.disconnect()
        gameClient = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootLayout = inflater.inflate(
            R.layout.plato_fragment_game_minimal, container, false
        ) as RelativeLayout
        launchButton = rootLayout!!.findViewById(R.id.uiGameLaunch)
        // The URL is read from the field when the button is clicked, so edits made after the view
        // is restored are used.
        launchButton?.setOnClickListener { loadGame(gameUrlText) }
        launchContainer = rootLayout!!.findViewById(R.id.ui_load_and_lauch_container)
        loaderProgressText = rootLayout!!.findViewById(R.id.ui_game_loader_progress_text)
        loaderContainer = rootLayout!!.findViewById(R.id.ui_plato_game_loader_container)
        gameContainer = rootLayout!!.findViewById(R.id.plato_container_game)
        gameUrlField = rootLayout!!.findViewById(R.id.uiGameURL)
        wsUrlField = rootLayout!!.findViewById(R.id.uiWSURL)
        networkStatusText = rootLayout!!.findViewById(R.id.network_status_text_view)
        val backButton = rootLayout!!.findViewById<ImageButton>(R.id.plato_button_back)
        backButton?.setOnClickListener { closeGame() }
        hamburgerButton = rootLayout!!.findViewById(R.id.plato_button_hamburger)
        // Must come after hamburgerButton is assigned, because buildMenu sets its click listener.
        buildMenu(inflater)
        restorePreferences()
        val fragmentRef = WeakReference(this)
        // Replaced each time the view is created. The weak reference makes presence changes do
        // nothing once the fragment is gone.
        DeveloperTools.minimalClient = object : MinimalClient {
            override fun onPresenceChanged(present: Boolean) {
                fragmentRef.get()?.gameClient?.sendPresence(present)
            }
        }
        return rootLayout
    }

    override fun onRelease() {
        AppLogger.logDebug("onShutdown")
        val id = session?.sessionId
        // Keyed by session id, so the map entry added in launchGame is removed here.
        App.activeGameViews.remove(id)

        // if nothing else uses the volume keys
        // go back to default
        if (App.activeGameViews.size == 0) {
            val activity = context as Activity?
            if (activity != null) {
                // Undoes the music stream chosen in launchGame, but only once no game views are
                // left in the shared map.
                activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
            }
        }
        gameView = null
        gameClient?.disconnect()
        gameClient = null
        session = null
    }

    override fun onBackPressIgnored(s: String?) {
        AppLogger.logDebug("onBackPressIgnored: $s")
    }

    override fun onProfileLayoutUpdated() {
        AppLogger.logDebug("onProfileLayoutParametersChanged")
    }

    override fun resetSynchronization() {
        // The game's resync request is handled by sending a heartbeat over the socket.
        gameClient?.sendHeartbeat()
    }

    override fun hideKeyboard() {
        AppLogger.logDebug("onHideKeyboard")
    }

    override fun onTurnUpdated() {
        AppLogger.logDebug("onStatusChanged")
    }

    override fun showGameOver() {
        AppLogger.logDebug("onShowGameOver")
    }

    override fun refreshSession() {
        AppLogger.logDebug("onPlayersChanged")
    }

    override fun onCloseRequest() {
        AppLogger.logDebug("onCloseRequest")
    }

    override fun createReportParams(reportedPlayerName: String): ReportUserPoster.Params {
        return ReportUserPoster.Params()
    }

    override fun showV8Exception(stacktrace: String) {
        if (errorShown) return
        val dialog = AlertDialog.Builder(activityRef.get())
            .setTitle(R.string.plato_error)
            .setMessage(stacktrace)
            .setPositiveButton(R.string.plato_ok, null)
            .setOnDismissListener { errorShown = false }
            .create()
        dialog.show()
        // The message view can only be looked up after show(); the stack trace is shrunk to 8 sp
        // so more of it fits.
        val textView = dialog.findViewById<View>(android.R.id.message) as TextView
        textView.textSize = 8f
        errorShown = true
    }

    override fun showKeyboard(info: Sonic.KeyboardRequest) {
        AppLogger.logDebug("onRequestKeyboard")
    }

    override fun setChatVisible(visible: Boolean) {
        AppLogger.logDebug("onSetChatVisibility")
    }

    override fun showItemPurchaseDialog(gameSkuId: Int) {
        AppLogger.logDebug("showItemPurchaseDialog for gameSkuId $gameSkuId")
    }

    override fun onUuidReceived(id: UUID) {
        AppLogger.logDebug("onPublicGroupTableDeleted")
    }

    override fun setDialogState(state: GameView.DialogState) {
        AppLogger.logDebug("onDialogStateChanged")
    }

    // INTERNAL
    private val gameUrlText: String
        get() = gameUrlField?.text.toString()
    /**
     * Falls back to port 9001 on the dev host when the field is missing.
     */
    private val wsUrlText: String
        get() = wsUrlField?.text?.toString() ?: "http://$devHost:9001"

    // The developer's game server runs on the machine the server-host setting names.
    private val devHost: String
        get() = DevSettings.getServerHostWithDomain().substringBefore(':')

    private fun restorePreferences() {
        val prefs = context?.getSharedPreferences("minimal", Context.MODE_PRIVATE)
        if (prefs != null) {
            gameUrlField?.text = prefs.getString("file_url", "http://$devHost:9000/client.zip")
            wsUrlField?.text = prefs.getString("ws_url", "http://$devHost:9001")
        }
    }

    /**
     * Each call builds a new SocketConnection whose callbacks map server events onto the current
     * gameView, then connects it at once.
     */
    private fun createGameClient() {
        gameClient = SocketConnection(object : ResponseCallback {
            override fun onAck(seat: Int) {
                gameView?.onSeatAssigned(seat)
            }

            override fun onStatus(seat: Int) {
                gameView?.onSeatJoined(seat)
            }

            override fun onJsonMessage(data: JSONObject) {
                // Expects keys p (player count), x (player ids), i (group id), g (game data), s
                // (own seat) and u (shared URL). For example, p=3 with x=["a","null",""] gives
                // players a, null, null.
                val numPlayers = data.getInt("p")
                val players: Array<Individual?> = arrayOfNulls(numPlayers)
                for (i in players.indices) players[i] = null

                val x = data.getJSONArray("x")
                for (i in 0 until x.length()) {
                    val v = x.optString(i, "")
                    // Both the literal text "null" and an empty entry leave the seat empty.
                    if (v != "null" && v != "") {
                        players[i] = Individual(v)
                    }
                }

                val groupId = data.getString("i")

                // The game type is built locally from fixed values, and only the group id, game
                // data, players and seat come from the message.
                val gType = JSONObject()
                val gameUI = GameUiData(gType, "pdkGame")
                val localeData = LocaleData(JSONObject("""{"title":"pdk game","settings":[]}"""))


                // dummy values
                val gameType = GameType(
                    "1",
                    "pdk game",
                    1,
                    0,
                    gameUI,
                    localeData
                )
                val sessionId = UUID.fromString(groupId)
                val newSession = App.PSession(
                    sessionId,
                    gameType,
                    data.getJSONObject("g"),
                    players
                )
                newSession.my_seat = data.getInt("s")
                // Stored in the companion so that every later connect sends it in its identify
                // call.
                sharedUrl = data.getString("u")
                session = newSession
                // A failure while building the view is reported by a toast posted through
                // App.mainHandler, not thrown into the socket callback.
                try {
                    launchGame()
                } catch (e: Exception) {
                    e.printStackTrace()
                    App.mainHandler.post {
                        Toast.makeText(
                            App.context,
                            "Can't create game view",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Only shows a "Game Over" toast; the request data is ignored.
            override fun onJsonRequest(data: JSONObject) {
                App.mainHandler.post {
                    Toast.makeText(App.context, "Game Over", Toast.LENGTH_LONG).show()
                }
            }

            override fun onCodeMessage(from: Int, revealedData: String) {
                // Kotlin's toByteArray encodes the text as UTF-8.
                gameView?.sendRawState(revealedData.toByteArray())
            }

            override fun onPacket(from: Int, data: JSONObject, bytes: ByteArray?) {
                gameView?.sendMoveDefault(from, data, bytes)
            }

            override fun onStatusMessage(_mySeat: Int, gameState: String) {
                // Seat and state are updated only when a session already exists, but startSession
                // is called either way.
                if (this@GameFragmentMinimal.session != null) {
                    session!!.my_seat = _mySeat
                    session!!.state = gameState.toByteArray()
                }
                gameView?.startSession()
            }

            // On open, the current game view is torn down and the game reloaded from the URL
            // field. Because closeGame sets gameEnded, failure callbacks do not schedule
            // reconnects until loadGame starts the next launch.
            override fun onOpen() {
                // Runs on the UI thread because closeGame and loadGame change views.
                activityRef.get()?.runOnUiThread {
                    closeGame()
                    loadGame(gameUrlText)
                }
            }

            override fun onCode(from: Int) {
                gameView?.onSeatLeft(from)
            }
        })
        connect()
    }

    /**
     * On success the status label is hidden and the client identifies itself with sharedUrl. On
     * failure, unless gameEnded is set, the client is dropped and createGameClient runs again
     * after 1000 ms. This repeats until a connection succeeds or the game is closed.
     */
    private fun connect() {
        gameClient?.connect(wsUrlText, {
            showStatus("")
            gameClient?.sendIdentify(sharedUrl)
            // The explicit Unit makes the lambda's result fit the success callback's type.
            Unit
        }, {
            if (!gameEnded) {
                showStatus("Connecting")
                gameClient?.disconnect()
                gameClient = null
                handler.postDelayed({ createGameClient() }, 1000)
            }
        })
    }

    private fun loadGame(url: String) {
        // Clearing the flag lets failures of this launch schedule reconnects again.
        gameEnded = false
        // The button stays disabled until handleLaunchResult runs or the URL is rejected below.
        launchButton?.isEnabled = false
        // Splits at the last "/". For example, "http://host:9000/client.zip" gives baseUrl
        // "http://host:9000" and gameName "client".
        val p = url.lastIndexOf("/")
        if (p == -1) {
            Toast.makeText(context, "Invalid URL", Toast.LENGTH_LONG).show()
            launchButton?.isEnabled = true
            return
        }
        baseUrl = url.substring(0, p)
        val s = url.substring(p + 1)
        // Keeps only the text before the first dot, so "client.v2.zip" gives "client".
        gameName = s.split(".")[0]
        loaderContainer?.visibility = View.VISIBLE
        DevSettings.setAlwaysDownloadFlag(true)
        val download = GameDownloadManager.startDownload(
            gameName!!, "",
            object : ItemListener {
                override fun onItemUpdated(info: GameDownload) {
                    handleLaunchResult(info.isSucceeded, GameDownload.toResultInfo(info))
                }

                override fun onItemChanged(pct: Int, info: GameDownload) {
                    // Values outside 0 to 100 are shown as "? %".
                    if (pct >= 0 && pct <= 100) {
                        loaderProgressText?.text = "$pct%"
                    } else {
                        loaderProgressText?.text = "? %"
                    }
                }

                override fun onError(url: String) {
                    Sonic.clearJSCache(url)
                }
            })
        NetworkUtils.setConnected()
        // Falls back to the application context when the fragment is not attached.
        val context1 = context ?: App.context
        download.start(context1, baseUrl)
    }

    /**
     * The menu layout is inflated once and reused. Each time the hamburger is tapped, its items
     * are rebuilt from the game view's current menu buttons.
     */
    private fun buildMenu(inflater: LayoutInflater) {
        val menuFirstLastItemMargin =
            resources.getDimensionPixelSize(R.dimen.element_padding_large)
        val menuItemMargin = resources.getDimensionPixelSize(R.dimen.element_padding_default)
        val linearLayout = inflater.inflate(R.layout.plato_menu, null) as LinearLayout
        hamburgerButton?.setOnClickListener {
            // The menu opens only while a game view exists.
            if (gameView != null) {
                menuClosing = true
                Handler().postDelayed({ menuClosing = false }, 500)
                linearLayout.removeAllViews()

                //暗背景
                val menuBackGroundView = View(activity)
                menuBackGroundView.setBackgroundResource(R.color.plato_transparent_black_lighter)
                //点击menu以外区域
                menuBackGroundView.setOnClickListener {
                    menuPopup?.dismiss()
                    if (menuClosing) {
                        menuBackGroundView.background = null
                        Handler().postDelayed(
                            { rootLayout?.removeView(menuBackGroundView) },
                            500
                        )
                    } else {
                        rootLayout?.removeView(menuBackGroundView)
                    }
                }
                // A dimmed view over the whole root catches taps outside the popup and closes it.
                rootLayout?.addView(menuBackGroundView)
                val menuButtons: ArrayList<GameView.MenuButton> = gameView!!.menuButtons
                // Tells the game view it lost focus before the menu is shown.
                gameView!!.onLostFocus()
                val numMenuButtons = menuButtons.size
                for (i in 0 until numMenuButtons) {
                    val button = menuButtons[i]
                    val buttonView = TextView(activity)
                    buttonView.text = button.title
                    buttonView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimensionPixelSize(R.dimen.text_size_header).toFloat()
                    )
                    buttonView.setTextColor(Color.BLACK)
                    buttonView.setBackgroundColor(Color.WHITE)
                    buttonView.typeface =
                        MainActivity.Fonts.regularFont
                    // The first item gets the large top padding and the last gets the large bottom
                    // padding, so a single item is large on all sides. With three items: item 0 is
                    // large on top and default below, item 1 is default on both, and item 2 is
                    // default on top and large below.
                    if (i == 0) buttonView.setPadding(
                        menuFirstLastItemMargin,
                        menuFirstLastItemMargin,
                        menuFirstLastItemMargin,
                        if (i + 1 == numMenuButtons) menuFirstLastItemMargin else menuItemMargin
                    ) else if (i + 1 == numMenuButtons) buttonView.setPadding(
                        menuFirstLastItemMargin,
                        menuItemMargin,
                        menuFirstLastItemMargin,
                        menuFirstLastItemMargin
                    ) else buttonView.setPadding(
                        menuFirstLastItemMargin,
                        menuItemMargin,
                        menuFirstLastItemMargin,
                        menuItemMargin
                    )
                    buttonView.setOnClickListener {
                        gameView!!.onMenuButtonClicked(button)
                        dismissMenu()
                        rootLayout?.removeView(menuBackGroundView)
                    }
                    linearLayout.addView(buttonView)
                }
                val scrollView = ScrollView(context)
                // A view can have only one parent, so the reused layout is detached from the
                // previous menu's ScrollView.
                if (linearLayout.parent is ScrollView) {
                    (linearLayout.parent as ScrollView).removeView(linearLayout)
                }
                scrollView.addView(linearLayout)
                // The two -2 values are WRAP_CONTENT, and false makes the popup not focusable.
                menuPopup = PopupWindow(scrollView, -2, -2, false)
                menuPopup!!.setOutsideTouchable(true)
                menuPopup!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
                var offset = 0
                if (hamburgerButton != null) offset = hamburgerButton!!.height
                // A y offset of minus the button height puts the popup's top level with the
                // hamburger's top instead of below it.
                menuPopup!!.showAsDropDown(hamburgerButton, 0, -offset)
            }
        }
    }

    // Minimal Client code
    fun showStatus(c: String?) {
        // Posts to the UI thread. An empty string hides the label and any other value shows it,
        // null included.
        if (activity == null) return
        activity!!.runOnUiThread {
            if (networkStatusText != null) {
                networkStatusText!!.visibility =
                    if (c == "") View.GONE else View.VISIBLE
                networkStatusText!!.text = c
            }
        }
    }


    /**
     * Returns true only when a game view was present and removed from the container. gameEnded is
     * set in either case, which stops reconnects.
     */
    fun closeGame(): Boolean {
        gameEnded = true
        if (gameView != null) {
            hideGame()
            gameContainer?.removeView(gameView)
            return true
        }
        return false
    }

    private fun hideGame() {
        if (gameView != null) {
            // Disconnects the socket but keeps the client reference; createGameClient replaces it
            // on the next launch.
            gameClient?.disconnect()
            releaseScreenLock()
            launchContainer?.visibility = View.VISIBLE
            gameContainer?.visibility = View.GONE
        }
    }

    private fun releaseScreenLock() {
        val activity = activityRef.get()
        if (activity != null) {
            MainActivity.releaseScreenLock(activity)
        }
    }

    private fun acquireScreenLock() {
        val activity = activityRef.get()
        if (activity != null) {
            MainActivity.acquireScreenLock(activity)
        }
    }

    /**
     * Runs when the download finishes. Success starts the socket client and failure shows the
     * result info; in both cases the button is re-enabled and the loader is hidden.
     */
    private fun handleLaunchResult(succeeded: Boolean, task: DownloadWorkerResultInfo?) {
        launchButton?.isEnabled = true
        if (succeeded) createGameClient() else Toast.makeText(
            context,
            "Can't launch game: $task",
            Toast.LENGTH_LONG
        ).show()
        loaderContainer?.visibility = View.GONE
    }

    private fun launchGame() {
        // The URLs are saved before the support check, so they persist even when the game type is
        // rejected.
        savePreferences()
        // The local player is always the fixed individual "aa".
        val playerIndividual = Individual("aa")
        val session = session!!
        // For an unsupported game type, no view is created, but the session stays stored.
        if (!session.gameType.isSupported()) {
            AppLogger.logDebug("mustUpgradePAPI")
            return
        }
        val context = context!!
        val eventListener = object : SessionEventListener {
            // Every move the game reports is sent over the socket; the session id and sequence
            // number are not used.
            override fun onSessionEvent(psession: UUID, move: JSONObject, seq: Int) {
                gameClient?.sendMove(
                    move
                )
            }
        }
        val newGameView = GameView(
            context, session, playerIndividual, this, eventListener
        )
        // add new game view to map
        App.activeGameViews[session.sessionId] = newGameView
        gameContainer?.visibility = View.VISIBLE
        gameContainer?.addView(newGameView)
        launchContainer?.visibility = View.GONE
        acquireScreenLock()
        // Runs after layout. By then gameView holds the new view, because it is assigned
        // synchronously below, and the hamburger has been measured for positionMenu.
        newGameView.post {
            val name = gameName
            if (name != null) gameView?.onGameDownloaded(name)
            positionMenu()
        }
        // Makes the volume keys control the music stream while a game runs; onRelease restores the
        // default.
        activityRef.get()?.volumeControlStream = AudioManager.STREAM_MUSIC
        gameView = newGameView
    }

    private fun dismissMenu() {
        if (menuPopup != null) {
            menuPopup!!.dismiss()
            menuPopup = null
        }
    }

    /**
     * Uses the same keys and file that restorePreferences reads.
     */
    private fun savePreferences() {
        val prefs = context?.getSharedPreferences("minimal", Context.MODE_PRIVATE)
        if (prefs != null) {
            val edit = prefs.edit()
            edit.putString("file_url", gameUrlText)
            edit.putString("ws_url", wsUrlText)
            edit.apply()
        }
    }

    private fun positionMenu() {
        val location = IntArray(2)
        hamburgerButton?.getLocationOnScreen(location)
        // Passes the vertical middle of the hamburger on screen. For example, a top of 40 px and a
        // height of 48 px gives 64.
        gameView!!.onLayoutSizeChanged(0, location[1] + (hamburgerButton?.height ?: 0) / 2)
    }

    companion object {
        /**
         * Shared by every instance of this fragment, and stays empty until the first session
         * message sets it.
         */
        var sharedUrl = ""
    }
}
