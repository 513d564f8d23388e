package com.belberix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belberix.addressee.Individual
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.MainActivity
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plato.lib.common.UUID
import unnamed.FavoritesAdapter
import unnamed.FavoritesManager

/** Favourites and hints in the conversations list, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    private fun conversations(main: MainActivity) = (shown(main) as? ConversationsFragment)?.view
            ?.findViewById<RecyclerView>(R.id.conversations_recycler_view)

    /** The chat's favourite button, once it shows the current state (the button has a listener then). */
    private fun favoriteButton(main: MainActivity): View {
        val button = (shown(main) as ConversationFragment).requireView().findViewById<View>(R.id.button_favorite)!!
        AppRun.waitFor("the favourite button") { button.visibility == View.VISIBLE && button.hasOnClickListeners() }
        return button
    }

    /** The conversations list's favourites row entry of this user (bound by the row's own adapter), or null. */
    private fun favoriteEntry(main: MainActivity, id: UUID): FavoritesAdapter.ViewHolder? =
            favorites(main).firstOrNull { it.titleView.text == LocalData.loadIndividual(id).safeName }

    /**
     * The chat's favourite button makes the user a favourite; the list's favourites
     * row shows it and opens the chat; the same button there removes it from the row.
     * A closed chat no longer observes the favourite.
     */
    @Test
    fun favoriteUserShowsInFavoritesRow() {
        val main = AppRun.startMain()
        val observers = FavoritesManager::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(null) as List<*>
        val observing = observers.size
        val other = AppRun.server.state.user(UUID.randomUUID())
        main.openConversation(LocalData.loadIndividual(other.id))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        favoriteButton(main).performClick()

        main.navigateBack()
        var favorite: FavoritesAdapter.ViewHolder? = null
        AppRun.waitFor("the favourites row to show the user") { favorite = favoriteEntry(main, other.id); favorite != null }
        favorite!!.pictureView.performClick()
        AppRun.waitFor("the chat to open from the favourite") {
            ((shown(main) as? ConversationFragment)?.addressee as? Individual)?.id == other.id
        }

        favoriteButton(main).performClick()
        AppRun.waitFor("the favourite to be removed") { !unnamed.FavoritesStore.exists(unnamed.MessageTarget.forUser(other.id)) }
        main.navigateBack()
        AppRun.waitFor("the conversations list") { conversations(main) != null }
        AppRun.waitFor("the favourites row to drop the user") { favoriteEntry(main, other.id) == null }
        // Each closed chat stopped observing the user's favourite state.
        assertEquals(observing, observers.size)
    }

    /** A fresh user sees the game hub hint in the conversations list; its close icon removes it. */
    @Test
    fun dismissHint() {
        val main = AppRun.startMain()
        val text = main.getString(R.string.hint_games)
        fun hint() = rows(conversations(main), ConversationsAdapter.ITEM_VIEW_TYPE_HINT)
                .map { it as ConversationsAdapter.HintViewHolder }.firstOrNull { it.textView.text.toString() == text }
        var row: ConversationsAdapter.HintViewHolder? = null
        AppRun.waitFor("the hint") { row = hint(); row != null }
        row!!.closeIcon.performClick()
        AppRun.waitFor("the hint to go") { hint() == null }
        assertEquals(false, unnamed.PrefsHelper.getPrefs(main).getBoolean("platoPrefShowGameHubHint", true))
    }
}
