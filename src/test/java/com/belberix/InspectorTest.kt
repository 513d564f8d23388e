package com.belberix

import android.os.Environment
import com.koushikdutta.async.http.AsyncHttpClient
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import plato.lib.common.UUID

/** The engine's debug inspector: DevTools on the inspector's port talk to the game's engine. */
@RunWith(RobolectricTestRunner::class)
class InspectorTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
            // An engine built with the inspector, switched on before the app starts: PlatoApp starts its server.
            InspectorManager.native_enableInspector()
        }
    }

    /**
     * A game started with the inspector on waits for DevTools; once they connect, their protocol
     * messages reach the engine and the engine's reach them; the game starts when they let it run,
     * its files are served to them, and their leaving resumes the engine.
     */
    @Test
    fun gameWaitsForDevToolsThenTheyTalkToTheEngine() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val session = startGame(main, other.id)

        AppRun.waitFor("the request to connect DevTools") { ShadowToast.getTextOfLatestToast() == "Connect dev tools" }
        val thread = App.gameViews[session.id]!!.thread
        AppRun.waitFor("the game thread to wait for DevTools") { thread.state == Thread.State.WAITING }
        assertNull(thread.sonic.gameView)

        val fromEngine = Collections.synchronizedList(ArrayList<String>())
        val devTools = AsyncHttpClient.getDefaultInstance().websocket("ws://127.0.0.1:60001/v8", null as String?, null).get(10, TimeUnit.SECONDS)
        devTools.setStringCallback { fromEngine.add(it) }
        devTools.send("""{"id":1,"method":"Runtime.enable"}""")
        AppRun.waitFor("DevTools' message in the engine") { Sonic.inspectorMessages == listOf("""{"id":1,"method":"Runtime.enable"}""") }
        Sonic.inspectorSend("""{"id":1,"result":{}}""")
        AppRun.waitFor("the engine's answer at DevTools") { fromEngine == listOf("""{"id":1,"result":{}}""") }
        assertNull(thread.sonic.gameView)

        devTools.send("""{"id":2,"method":"Runtime.runIfWaitingForDebugger"}""")
        AppRun.waitFor("the game to start") { thread.sonic.gameView != null }
        assertEquals("// stand-in placeholder: no game logic\n", URL(InspectorManager.getGameUrl() + "/main.js").readText())

        devTools.close()
        AppRun.waitFor("the engine resumed as DevTools leave") { Sonic.inspectorMessages.last() == """{"id":999999,"method":"Debugger.resume"}""" }
        assertTrue(InspectorManager.getSessions().isEmpty())
    }
}
