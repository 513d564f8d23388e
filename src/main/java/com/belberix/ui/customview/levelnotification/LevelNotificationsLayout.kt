/*
 * Shows level notifications stacked in a FrameLayout. For each one, a LevelNotificationPresenter
 * builds the view, and its root is added as a full-width child. The presenter's callback gets this
 * layout as its container and reports two events: onLevelMissing, which drops the view at once,
 * and onXpAnimationDone, which starts a three-second timer that drops it later. The close button
 * also removes the view. The one-argument addView and removeView overrides run
 * applyLayoutTransition on the child before passing the call on.
 */
package com.belberix.ui.customview.levelnotification

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.transition.Slide
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import unnamed.LevelNotificationPresenter

class LevelNotificationsLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr)

    override fun addView(view: View) {
        applyLayoutTransition(view)
        super.addView(view)
    }

    /**
     * Used by the close button, by onLevelMissing and by the auto-hide timer, so each of those
     * removals first gets the child's transition.
     */
    override fun removeView(view: View) {
        applyLayoutTransition(view)
        super.removeView(view)
    }

    fun addNotification(params: LevelNotificationPresenter.LevelNotificationParams) {

        val presenter = LevelNotificationPresenter(context, params, object : LevelNotificationPresenter.LevelNotificationCallback {

            override val container: ViewGroup
                get() = this@LevelNotificationsLayout

            override fun onLevelMissing(levelNotificationRootView: ViewGroup) {
                removeView(levelNotificationRootView)
            }

            override fun onXpAnimationDone(levelNotificationRootView: ViewGroup) {
                setAutoHideTimer(levelNotificationRootView)
            }
        })

        // Closing by hand also turns off the presenter's confetti, so none plays for a view that
        // is already gone.
        presenter.closeView.setOnClickListener {
            removeView(presenter.rootView)
            presenter.confettiEnabled = false
        }

        // The three-argument overload sizes the root to the layout's width and to its own content
        // height.
        addView(presenter.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT)
    }

    /**
     * Clears every child in one call, without calling the removeView override for each one.
     */
    fun clearNotifications() {
        removeAllViews()
    }

    // Removes the notification once the timer runs out
    private fun setAutoHideTimer(rootView : ViewGroup) {
        // The interval equals the duration, so onTick has no work, and onFinish removes the view
        // after 3000 ms. The timer is not kept, so it cannot be cancelled.
        val autoHideDuration = 3000L
        object : CountDownTimer(autoHideDuration, autoHideDuration) {
            override fun onTick(i: Long) {}
            override fun onFinish() {
                removeView(rootView)
            }
        }.start()
    }

    /**
     * Only ViewGroup children are animated. On API 21 and later, a one-second Slide from the top
     * is started as a delayed transition rooted at the child itself. On older versions, the child
     * gets a default LayoutTransition instead.
     */
    fun applyLayoutTransition(child : View) {

        if(child is ViewGroup) {

            val transitionMs = 1000L

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val transition = Slide(Gravity.TOP)
                transition.duration = transitionMs
                TransitionManager.beginDelayedTransition(child, transition)
            } else {
                val transition = LayoutTransition()
                child.layoutTransition = transition
            }
        }
    }

    companion object
}
