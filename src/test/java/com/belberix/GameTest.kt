/*
 * Checks, under Robolectric, that a game with another user reaches the board and that moves travel
 * to the server. The test starts the main activity and a fresh user on the shared server, then
 * calls `startGame` to get the server's session. It waits for `GameFragment` in the main container
 * and for that session's engine to run. It then plays one move and reads the server's move list.
 */
package com.belberix

import android.os.Environment
import com.belberix.ui.full.GameFragment
import com.plato.android.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import plato.lib.common.UUID

/** A game with another user: created, downloaded, shown, played. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only reads `AppRun.server`, so whatever its first access sets up happens once,
            // before any test in the class.
            AppRun.server
        }
    }

    @Test
    fun gameStartedWithAUserOpensItsScreenAndSendsMoves() {
        // The device's free storage (the download needs 20 MB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val session = startGame(main, other.id)
        AppRun.waitFor("the game screen") {
            main.supportFragmentManager.findFragmentById(R.id.plato_container_main) is GameFragment
        }
        // Both checks gate the `!!` and `makeMove` on the next line; without this wait the move
        // could be sent before the engine runs.
        AppRun.waitFor("the engine to run the downloaded game") { App.gameViews[session.id]?.let { it.sessionActive && it.thread?.sonic != null } == true }
        App.gameViews[session.id]!!.thread.sonic.makeMove(JSONObject().put("cell", 4), 0)
        AppRun.waitFor("the move on the server") { session.moves.size == 1 }
        // The recorded move must come from the app's own user, not from `other`.
        assertEquals(App.me.id, session.moves[0].from)
    }
}
