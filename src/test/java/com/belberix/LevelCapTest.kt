package com.belberix

import com.belberix.iap.Catalog
import com.belberix.levels.LevelThread
import com.belberix.ui.customview.dialog.UnlimitedLevelsAlertDialog
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.Requests
import unnamed.GameStatePacket

/**
 * The level cap, in a class of its own: every MainActivity a test builds stays a
 * LevelThread observer, and the first one called takes PopupUtils' one dialog in 500 ms.
 */
@RunWith(RobolectricTestRunner::class)
class LevelCapTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.add(ShopPurchasesTest.LEVELS)
        }
    }

    /** XP from a game (GameStatePacket) past the top of level 9, the last one without unlimited levels, offers them. */
    @Test
    fun passingTheLastFreeLevelOffersUnlimitedLevels() {
        AppRun.startMain()
        AppRun.waitFor("the level curves") { LevelThread.isLevelsReady() }
        AppRun.waitFor("the catalogue") { Catalog.findUnlimitedLevelSku() != null }
        val other = AppRun.server.state.user(UUID.randomUUID())
        AppRun.server.deliver(App.me.id, GameStatePacket().apply {
            gameId = "placeholder"; startTime = 900; endTime = 150; lastActive = 0
            messageId = 1; roomId = other.deviceId; sequenceNumber = System.currentTimeMillis(); uuid = Requests.versionId(other.id)
        })
        AppRun.waitFor("the unlimited levels offer") { ShadowDialog.getLatestDialog() is UnlimitedLevelsAlertDialog }
    }
}
