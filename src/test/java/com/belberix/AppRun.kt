package com.belberix

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.PublicGroupFragment
import com.belberix.ui.full.PublicGroupsFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.SplashActivity
import com.google.android.material.tabs.TabLayout
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.ServerState
import standin.StandInServer
import unnamed.FavoritesAdapter
import unnamed.GameType
import java.util.Collections

/**
 * The app run as its users run it, against one stand-in server on this machine. A test class
 * calls [server] from its @BeforeClass, before the application starts, so that the app's server
 * setting points at it.
 */
object AppRun {
    /** Android always has a default handler; the app's crash handler hands on to it. */
    val crashes: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    val server: StandInServer by lazy {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); crashes.add(e) }
        StandInServer(0, 0).apply {
            start()
            System.setProperty("plato.server", "127.0.0.1:$port")
        }
    }

    /** Runs the main looper until the condition holds (the network threads work meanwhile). */
    fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("a thread crashed: ${crashes.firstOrNull()}", crashes.isEmpty())
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The launcher activity, then the activity it goes on to, resumed and connected. */
    fun startMain(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A fresh install is first offered recovery from a Google backup, which answers later.
        var next: android.content.Intent? = null
        waitFor("the splash to go on") { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the connection") { NetworkUtils.isConnected() }
        waitFor("the server to know this client") { server.state.online.containsKey(App.me.id) }
        return main
    }
}

/** The list's rows of this view type, each bound by the list's adapter as when it scrolls into view. */
@Suppress("UNCHECKED_CAST")
fun rows(list: RecyclerView?, type: Int): List<RecyclerView.ViewHolder> {
    val adapter = list?.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
    return (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == type }
            .map { adapter.onCreateViewHolder(list!!, type).apply { adapter.onBindViewHolder(this, it) } }
}

/** The conversations list's favourites row: its items, each bound by the row's own adapter (none while the list is away). */
fun favorites(main: MainActivity): List<FavoritesAdapter.ViewHolder> {
    val list = (shown(main) as? ConversationsFragment)?.view?.findViewById<RecyclerView>(R.id.conversations_recycler_view)
    val module = rows(list, ConversationsAdapter.ITEM_VIEW_TYPE_FAVORITE).firstOrNull()
            as ConversationsAdapter.FavoritesViewHolder? ?: return emptyList()
    val adapter = module.recyclerView.adapter as FavoritesAdapter
    return (0 until adapter.itemCount)
            .map { adapter.onCreateViewHolder(module.recyclerView, adapter.getItemViewType(it)).apply { adapter.onBindViewHolder(this, it) } }
}

/** Opens the shop tab once the server's catalogue (with this item) has come; returns its view. */
fun openShop(main: MainActivity, sku: Long): ShopView {
    AppRun.waitFor("the catalog") { Catalog.findSkuById(sku) != null }
    main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(4)!!.select()
    AppRun.waitFor("the shop tab") { main.findViewById<View>(R.id.shop_view) != null }
    return main.findViewById(R.id.shop_view)!!
}

/** The rooms tab, once it lists the server's room (the Lobby). */
fun roomsList(main: MainActivity): RecyclerView {
    GroupsGamesTest.openTab(main, 3)
    AppRun.waitFor("the rooms tab") { shown(main) is PublicGroupsFragment }
    val rooms = main.findViewById<RecyclerView>(R.id.plato_public_groups_list)!!
    AppRun.waitFor("the server's room in the rooms tab") { "Lobby" in GroupsGamesTest.texts(rooms) }
    return rooms
}

/** Opens the Lobby from the rooms tab as its user does; returns the room as the server keeps it, once the app follows it. */
fun openLobby(main: MainActivity): ServerState.Room {
    GroupsGamesTest.clickRow(roomsList(main), "Lobby")
    AppRun.waitFor("the room screen") { shown(main) is PublicGroupFragment }
    val lobby = AppRun.server.state.rooms.values.first { it.name == "Lobby" }
    AppRun.waitFor("the app to follow the room") { synchronized(AppRun.server.state) { App.me.id in lobby.members } }
    return lobby
}

/** The stand-in server's game, once the app has the server's game list. */
fun placeholderGame(): GameType {
    AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
    return GameTypeManager.getLatestGameType("placeholder")!!
}

/** Starts the stand-in's game with this user as the app does (MainActivity.startNewGame); returns it once the server has it. */
fun startGame(main: MainActivity, with: UUID): ServerState.GameSession {
    val state = AppRun.server.state
    val before = state.games.keys.toSet()
    main.startNewGame(placeholderGame(), LocalData.loadIndividual(with))
    AppRun.waitFor("the session on the server") { state.games.keys.any { it !in before } }
    return state.games.values.first { it.id !in before }
}

/** The views under a view, depth first. */
fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Opens the settings, then the screen of one of its rows; returns the screen's container. */
fun openSettings(main: MainActivity, row: Int): View {
    main.onSettingsRequested()
    AppRun.waitFor("the settings") { main.findViewById<View>(row) != null }
    main.findViewById<View>(row)!!.performClick()
    AppRun.waitFor("the settings screen") { main.supportFragmentManager.backStackEntryCount == 2 }
    return main.findViewById(R.id.plato_container_settings)!!
}

/** The screen in MainActivity's main container. */
fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.plato_container_main)

/** Dialogs open at most once every 500 ms (PopupUtils.showIfNotRecent): waits for the one the action opens. */
fun nextDialog(what: String, action: () -> Unit): Dialog {
    Thread.sleep(600)
    val before = ShadowDialog.getLatestDialog()
    action()
    AppRun.waitFor(what) { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}

fun Dialog.texts() = window!!.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
