/*
 * Tests the notification and about settings screens by clicking their rows. Before each test every
 * server connection is closed, so the app reconnects from a fresh hello. install registers an
 * activity and intent filter with the shadow package manager, so intents the screens start can
 * resolve, and nextStartedActivity then yields them in order. isText matches a row by comparing
 * its displayed text with a string resource.
 */
package com.belberix

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belberix.ui.full.MainActivity
import com.plato.android.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PrefsHelper
import unnamed.ThemedSwitch

/** The notification and about settings screens, driven as their users drive them. */
@RunWith(RobolectricTestRunner::class)
class SettingsExtrasTest {
    companion object {
        /** The server starts before the application, so that the app's server setting points at it. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** Each test starts from a fresh hello, as the app does after a restart. */
    @Before
    fun freshConnection() {
        // Every online connection on the server is closed, whichever client holds it.
        AppRun.server.state.online.values.forEach { it.close() }
    }

    /** The device has an app for the filter's intents. */
    private fun install(main: MainActivity, app: ComponentName, filter: IntentFilter) =
            shadowOf(main.packageManager).apply {
                // Leaves an activity that is already registered in place.
                addActivityIfNotPresent(app)
                // The filter is added on every call, even for an activity registered before.
                addIntentFilterForActivity(app, filter)
            }

    /**
     * The text is turned into a String first, so styled text still matches the plain resource
     * string.
     */
    private fun TextView.isText(res: Int) = text.toString() == context.getString(res)

    @Test
    fun xpNotificationSwitchOffIsStoredAndReportedInTheBugReport() {
        val main = AppRun.startMain()
        val screen = openSettings(main, R.id.plato_settings_notifications_container)
        // single() throws unless the notifications screen has exactly one such switch.
        val xp = screen.all().filterIsInstance<ThemedSwitch>().single()
        // The XP notification setting starts enabled, so one click must turn it off.
        assertTrue(PrefsHelper.isXpNotificationEnabled(main))
        xp.performClick()
        assertFalse(PrefsHelper.isXpNotificationEnabled(main))
        // The setting's one reader: the bug report states it.
        install(main, ComponentName("com.example.mail", "com.example.mail.Compose"),
                IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        // Back returns to the main settings, whose about row appears asynchronously.
        main.onBackPressed()
        AppRun.waitFor("the main settings") { main.findViewById<View>(R.id.plato_settings_about_container) != null }
        main.findViewById<View>(R.id.plato_settings_about_container)!!.performClick()
        // Polls until the about screen's report-bug row exists in the settings container.
        AppRun.waitFor("the about screen") { main.findViewById<View>(R.id.plato_container_settings)!!.all()
                .any { it is TextView && it.isText(R.string.report_bug) } }
        main.findViewById<View>(R.id.plato_container_settings)!!.all().filterIsInstance<TextView>()
                .first { it.isText(R.string.report_bug) }.performClick()
        // The mail app installed above lets the SENDTO intent resolve; the report file's name is
        // the last path segment of the attached stream URI.
        val attached = shadowOf(main).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val report = File(main.filesDir, "emails/${attached.lastPathSegment}").readText()
        // The report is the assertion message, so a failure shows its whole text.
        assertTrue(report, report.contains("XP notifications enabled: false"))
    }

    @Test
    fun aboutLinksOpenTheirPagesInABrowser() {
        val main = AppRun.startMain()
        // The device has a browser, and none of the social apps.
        install(main, ComponentName("com.example.browser", "com.example.browser.Browse"),
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
                })
        val screen = openSettings(main, R.id.plato_settings_about_container)
        // Each call clicks one row and takes the next started intent, so the rows must be opened
        // one at a time, in step with their intents.
        fun open(row: Int): Intent {
            screen.all().filterIsInstance<TextView>().first { it.isText(row) }.performClick()
            // Throws if the click started nothing; the started intent must be a VIEW.
            return shadowOf(main).nextStartedActivity!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }
        }
        // The help page's address comes from a string resource, while the social links are
        // compared with fixed strings.
        assertEquals(main.getString(R.string.plato_help_url), open(R.string.plato_help_faq).dataString)
        assertEquals("https://twitter.com/examplegames", open(R.string.Follow_Us_on_Twitter).dataString)
        assertEquals("https://facebook.com/examplegames", open(R.string.Our_Facebook_Group).dataString)
        assertEquals("https://www.reddit.com/r/ExampleGames/", open(R.string.Our_Reddit_Forum).dataString)
    }
}
