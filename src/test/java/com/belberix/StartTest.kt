package com.belberix

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as its users start it: SplashActivity goes on to MainActivity, which connects. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    @Test
    fun splashGoesOnToMainActivityWhichConnects() {
        AppRun.startMain()
    }
}
