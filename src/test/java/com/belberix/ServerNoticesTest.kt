package com.belberix

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belberix.ui.customview.dialog.ServerMaintenanceDialog
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import plato.lib.common.UUID
import standin.Requests
import unnamed.EntriesMessage
import unnamed.ExtraMessage73
import unnamed.PrefsHelper
import unnamed.ThemedSwitch
import unnamed.TimestampMessage
import unnamed.TitleSubtitleView

/**
 * What the server tells every client, the Google backup and the about screen's update
 * and rate rows, and a game's sound. The tests run in name order: the first is the app's first
 * start on this device, the last leaves the app refused by the server.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ServerNoticesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** The device has the Play Store, which opens market: links. */
    private fun installPlayStore(main: MainActivity) {
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(store)
            addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market")
            })
        }
    }

    @Test
    fun a_googleBackupWithoutPlayServicesFallsBackAndTheAutoBackupSwitchIsKept() {
        // A fresh install is offered recovery from a Google backup once; Smart Lock has none to
        // give here, so the app goes on.
        assertFalse(PrefsHelper.isRecoverWasSuggested(App.context))
        val main = AppRun.startMain()
        assertTrue(PrefsHelper.isRecoverWasSuggested(main))

        val screen = openSettings(main, R.id.plato_settings_backup_container)
        val google = screen.all().filterIsInstance<TitleSubtitleView>().single()
        AppRun.waitFor("the silent check to fail") {
            google.secondaryTextView.text.toString() == main.getString(R.string.google_backup_status_failed)
        }
        // Tapped, the check asks again; with no backup found, a Google backup is offered, and the
        // backup through Smart Lock fails in turn.
        val offer = nextDialog("the offer of a Google backup") { google.performClick() } as AlertDialog
        assertTrue(offer.texts().contains(main.getString(R.string.google_no_backup_title)))
        val error = nextDialog("the backup's error") { offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertTrue(error.texts().contains(main.getString(R.string.google_backup_error_title)))
        error.dismiss()

        val autoBackup = screen.all().filterIsInstance<ThemedSwitch>().single()
        assertTrue(PrefsHelper.isAutoBackupEnabled(main))
        autoBackup.performClick()
        assertFalse(PrefsHelper.isAutoBackupEnabled(main))
    }

    @Test
    fun b_aboutFindsNoUpdateAndRateOpensTheStoreListing() {
        val main = AppRun.startMain()
        installPlayStore(main)
        val screen = openSettings(main, R.id.plato_settings_about_container)
        // The in-app update check found none: the row says so and a tap starts nothing.
        val version = screen.all().filterIsInstance<TitleSubtitleView>().single()
        assertEquals(main.getString(R.string.app_update_no_updates_available), version.primaryTextView.text.toString())
        version.performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        screen.all().filterIsInstance<TextView>().first { it.text.toString() == main.getString(R.string.plato_rate) }.performClick()
        val listing = shadowOf(main).nextStartedActivity!!
        assertEquals("market://details?id=${main.packageName}", listing.dataString)
        assertEquals("com.android.vending", listing.component!!.packageName)
    }

    @Test
    fun c_gameSoundUsesTheMusicStreamAndMuteSilencesItsChat() {
        // The device's free storage (the download needs 20 MB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        startGame(main, other.id)
        AppRun.waitFor("the game screen") {
            main.supportFragmentManager.findFragmentById(R.id.plato_container_main) is GameFragment
        }
        AppRun.waitFor("the game's view") { App.activeGameViews.isNotEmpty() }
        assertEquals(AudioManager.STREAM_MUSIC, main.volumeControlStream)

        val mute = main.findViewById<TextView>(R.id.plato_mute_text)!!
        assertEquals(main.getString(R.string.chat_on), mute.text.toString())
        mute.performClick()
        assertEquals(main.getString(R.string.chat_off), mute.text.toString())
        assertTrue(App.activeGameViews.values.single().psession.mute)
    }

    @Test
    fun d_serverNoticesShowTheirDialogsAndSetTheClock() {
        val main = AppRun.startMain()
        // The server's time (TimestampMessage 0x27): an hour ahead of this device's.
        val serverTime = System.currentTimeMillis() + 3600000
        AppRun.server.notice(TimestampMessage().apply { timestamp = serverTime })
        AppRun.waitFor("the server's clock") { Math.abs(App.serverNow() - serverTime) < 60000 }

        // A ban warning (EntriesMessage 0x3E): its first entry's text.
        val warning = nextDialog("the ban warning") {
            AppRun.server.notice(EntriesMessage().apply {
                entries = arrayOf(EntriesMessage.Entry().apply { msg = "Stop flooding the rooms"; code = 1 })
            })
        }
        assertTrue(warning.texts().containsAll(listOf("Ban Warning", "Stop flooding the rooms")))
        warning.dismiss()

        // The shutdown command (ExtraMessage73 0x49): the maintenance dialog, until the server is back.
        val maintenance = nextDialog("the maintenance dialog") {
            AppRun.server.notice(ExtraMessage73().apply { version = Requests.versionId(UUID.randomUUID()) })
        }
        assertTrue(maintenance is ServerMaintenanceDialog)
        AppRun.server.state.online.values.forEach { it.close() }
        AppRun.waitFor("the reconnection to take the dialog away") { !maintenance.isShowing }
        assertTrue(main.findViewById<View>(R.id.plato_container_main) != null)
    }

    /** Last: the server then no longer serves this app. */
    @Test
    fun e_serverRefusingTheBuildMakesTheUserUpdate() {
        val main = AppRun.startMain()
        installPlayStore(main)
        AppRun.server.state.outdatedBuilds.add(Util.getAppVersion(main))
        val ask = nextDialog("the must-update dialog") { AppRun.server.state.online.values.forEach { it.close() } } as AlertDialog
        assertTrue(ask.texts().contains(main.getString(R.string.dialog_must_update_title)))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var listing: Intent? = null
        AppRun.waitFor("the store's listing") { listing = shadowOf(main).nextStartedActivity; listing != null }
        assertEquals("market://details?id=${main.packageName}", listing!!.dataString)
    }
}
