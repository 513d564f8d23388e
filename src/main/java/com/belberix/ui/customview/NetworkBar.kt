/*
 * Shows a status strip that is hidden when NetworkUtils reports CONNECTED, dark gray with a
 * connecting message for CONNECTING, and red with a waiting message otherwise. checkState applies
 * the current state once the shared nextCheckTime has passed. Until then it re-posts itself every
 * 3000 ms. After one update no further check is scheduled, so resetAndPoll or checkState must be
 * called again. nextCheckTime lives in the companion, so scheduleNextCheck delays updates for
 * every instance at once.
 */
package com.belberix.ui.customview

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.plato.android.R
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity

class NetworkBar : TextView {
    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupView()
    }

    /**
     * Null until the first update, so that first update is always applied.
     */
    private var lastState: NetworkUtils.NetworkState? = null

    private fun setupView() {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        typeface = MainActivity.Fonts.semiboldFont
        visibility = View.GONE
        checkState()
    }

    /**
     * Hides the bar as connected and then always waits at least one 3000 ms delay before reading
     * the real state.
     */
    fun resetAndPoll() {
        markConnected()
        scheduleCheck()
    }

    fun checkState() {
        if (isExpired()) {
            updateState()
        } else {
            scheduleCheck()
        }
    }

    private fun scheduleCheck() {
        // A no-argument Handler uses the calling thread's Looper, so this must run on a thread
        // that has one; each call posts an independent check and nothing cancels earlier ones.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                checkState()
            }
        }, 3000)
    }

    private fun updateState() {
        val state = NetworkUtils.networkState
        val last = lastState
        // Unchanged state is skipped, for example lastState CONNECTING and state CONNECTING, so
        // text and colour are not reset.
        if (last != null && state == last) {
            return
        }
        if (state == NetworkUtils.NetworkState.CONNECTED) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            // Any state other than CONNECTED or CONNECTING gets the waiting-for-network text and
            // red background.
            val stateString = if (state == NetworkUtils.NetworkState.CONNECTING) R.string.plato_connecting_to_server else R.string.plato_waiting_network
            setText(stateString)
            val backgroundColor = if (state == NetworkUtils.NetworkState.CONNECTING) MainActivity.Palette.darkGrayColor else MainActivity.Palette.mediumRedColor
            setBackgroundColor(backgroundColor)
        }
        lastState = state
    }

    fun markConnected() {
        lastState = NetworkUtils.NetworkState.CONNECTED
        visibility = View.GONE
    }

    companion object {
        // State updates are held back until this uptime has passed.
        private var nextCheckTime: Long = 0

        private fun isExpired(): Boolean {
            // The comparison is strict, so equal uptime still counts as held back.
            return currentTime() > nextCheckTime
        }

        fun currentTime(): Long {
            return SystemClock.elapsedRealtime()
        }

        fun scheduleNextCheck() {
            // Called at uptime 10000 this sets 13000; a checkState at 12000 reschedules, while one
            // at 13001 updates.
            nextCheckTime = currentTime() + 3000
        }
    }
}
