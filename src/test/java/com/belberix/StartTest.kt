/*
 * Checks what SplashActivity leads to in three cases. Normally it goes on to a MainActivity that
 * connects to AppRun.server. A stored minimal-client preference starts MinimalActivity instead.
 * When PlatoApp.realmFailed is set, a screen with a message and a button that finishes the
 * activity is shown.
 */
package com.belberix

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belberix.ui.full.SplashActivity
import com.belberix.ui.paas.MinimalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts as its users start it: SplashActivity goes on to MainActivity, which connects. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only referenced, so AppRun.server exists before the first test. The catalogue is
            // left as other classes set it.
            AppRun.server
        }
    }

    @Test
    fun splashGoesOnToMainActivityWhichConnects() {
        AppRun.startMain()
        // The server knows the app's user only after the client has connected, so its record
        // doubles as proof of the connection.
        val user = AppRun.server.state.users[App.me.id]!!
        assertEquals(App.me.id, user.id)
    }

    @Test
    fun minimalClientSwitchStartsMinimalActivity() {
        // What the developer menu's "Minimal client" option saved before the restart.
        RuntimeEnvironment.getApplication().getSharedPreferences("minimal_client", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", true).commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MinimalActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedStorageShowsOnlyTheReinstallScreen() {
        // A global flag. The finally block clears it so that later tests start the app normally.
        PlatoApp.realmFailed = true
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val screen = splash.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
            assertTrue((screen.getChildAt(0) as TextView).text.startsWith("This copy of app is corrupted"))
            (screen.getChildAt(1) as Button).performClick()
            assertTrue(splash.isFinishing)
        } finally {
            PlatoApp.realmFailed = false
        }
    }
}
