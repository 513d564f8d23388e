/*
 * Robolectric test of starting a game whose server listing has settings, so that a
 * GameSettingsDialog comes up first. Before the class, the server's gamelist.json is rewritten to
 * give the game one setting, "rounds", with three choices. startWithFriend walks from the games
 * tab to the hub's play-with-friend row, taps the friend and returns the dialog that opens. The
 * test checks the default choice, that the choice made reaches the server with the new game, and
 * that the next dialog offers it again.
 */
package com.belberix

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.full.MainActivity
import com.plato.android.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.GameSettingsDialog

/** A game whose server listing has settings is started through GameSettingsDialog. */
@RunWith(RobolectricTestRunner::class)
class GameSettingsTest {
    companion object {
        /** The stand-in's game, listed with one setting of two choices (the second by default). */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The listing file is read from the server's HTTP root, and the rewrite is saved over
            // it.
            val list = AppRun.server.httpRoot.resolve("gamelist.json")
            // dflt 1 makes the second choice, "Three", the default; the setting has three choices.
            val settings = """[{"id":"rounds","descriptionTLTL":"Rounds","dflt":1,""" +
                    """"choices":[{"createTLTL":"One"},{"createTLTL":"Three"},{"createTLTL":"Five"}]}]"""
            // Only the exact text "settings":[] is replaced, and every listing that has it gets
            // the setting.
            list.toFile().writeText(list.toFile().readText().replace("\"settings\":[]", "\"settings\":$settings"))
        }
    }

    /** From the game hub's play with a friend, as the user starts a game; returns the settings dialog. */
    private fun startWithFriend(main: MainActivity, friend: String): GameSettingsDialog {
        GroupsGamesTest.openTab(main, 1)
        val games = main.findViewById<RecyclerView>(R.id.games_recycler_view)!!
        AppRun.waitFor("the game in the games tab") { "Placeholder" in GroupsGamesTest.texts(games) }
        GroupsGamesTest.clickRow(games, "Placeholder", R.id.game_list_item_ripple)
        AppRun.waitFor("the game hub") { main.findViewById<View>(R.id.game_hub_casual_games_container) != null }
        // The casual page's one row of this kind holds the play-with-friend area.
        rows(main.findViewById(R.id.game_hub_casual_games_container), 1).single().itemView
                .findViewById<View>(R.id.play_with_friend_clickable_area)!!.performClick()
        AppRun.waitFor("the play-with screen") { main.findViewById<View>(R.id.friends_or_groups_recycler_view) != null }
        val friends = main.findViewById<RecyclerView>(R.id.friends_or_groups_recycler_view)!!
        AppRun.waitFor("the friend in the play-with list") { friend in GroupsGamesTest.texts(friends) }
        GroupsGamesTest.clickRow(friends, friend)
        // The dialog appears only after a friend is chosen.
        AppRun.waitFor("the settings dialog") { ShadowDialog.getLatestDialog() is GameSettingsDialog && ShadowDialog.getLatestDialog().isShowing }
        return ShadowDialog.getLatestDialog() as GameSettingsDialog
    }

    /**
     * The settings dialog offers the game's setting with its default chosen; the choice made
     * starts the game with it on the server, and is offered first the next time.
     */
    @Test
    fun settingsChosenStartTheGameAndAreOfferedAgain() {
        val friend = GroupsGamesTest.friendOnServer()
        val main = AppRun.startMain()
        // The setting has to reach the client's game type before the dialog can offer it.
        AppRun.waitFor("the game's settings") { GameTypeManager.getLatestGameType("placeholder")?.localeData?.settings?.size == 1 }
        GroupsGamesTest.openTab(main, 2)
        // Tab index 2 is the friends page; the friend has to be known there before the play-with
        // list can show them.
        AppRun.waitFor("the friend in the friends page") { friend.name in GroupsGamesTest.texts(main.findViewById(R.id.friends_recycler_view)!!) }
        val state = AppRun.server.state
        val dialog = startWithFriend(main, friend.name)
        val choices = dialog.findViewById<View>(R.id.plato_container_popup_content)!!.all().filterIsInstance<RadioGroup>().single()
        // The checked button id equals the choice index, so 1 is the default "Three".
        assertEquals(1, choices.checkedRadioButtonId)
        // "Five" is the choice at index 2.
        choices.all().filterIsInstance<RadioButton>().first { it.text.toString() == "Five" }.performClick()
        dialog.findViewById<View>(R.id.start_game_text_view)!!.performClick()

        AppRun.waitFor("the game on the server with the choice") {
            synchronized(state) {
                // The server keeps the settings as bytes of JSON; the user who starts the game
                // sits in seat 0, and "rounds" must be 2, the index of "Five" (-1 if missing).
                state.games.values.any { it.seats[0] == App.me.id && it.settings != null && JSONObject(String(it.settings)).optInt("rounds", -1) == 2 }
            }
        }
        // The tag shows that the game screen opened after the start.
        AppRun.waitFor("the game screen") { main.currentFragmentTag == "GameFragment" }
        val again = startWithFriend(main, friend.name)
        // A new dialog instance is opened, so the choice below is not state left over from the
        // first dialog.
        assertTrue(again !== dialog)
        // The last choice, index 2, is now checked first instead of the default 1.
        assertEquals(2, again.findViewById<View>(R.id.plato_container_popup_content)!!.all().filterIsInstance<RadioGroup>().single().checkedRadioButtonId)
    }
}
