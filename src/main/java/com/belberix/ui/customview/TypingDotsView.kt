/*
 * Runs a looping typing indicator made of three dots whose alpha values pulse out of phase.
 * showDots makes them visible and calls animateIsTyping, which sets each dot's starting alpha and
 * chains three ViewPropertyAnimator steps per dot. At the end of its chain, the first dot restarts
 * the whole cycle, so the loop continues until stopDots cancels it. hideDots, detaching and
 * restarts all stop the loop. When the view is reattached, the loop resumes if the first dot is
 * still VISIBLE.
 */
package com.belberix.ui.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.LinearLayout
import com.plato.android.R

class TypingDotsView : LinearLayout {

    private val dotFirst: ImageView
    private val dotSecond: ImageView
    private val dotThird: ImageView

    /**
     * Both shorter constructors delegate to the three-argument one, so the inflation and dot
     * lookup run exactly once.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        LayoutInflater.from(context).inflate(R.layout.typing_dots, this, true)
        dotFirst = findViewById(R.id.dot_first)
        dotSecond = findViewById(R.id.dot_second)
        dotThird = findViewById(R.id.dot_third)
    }

    fun showDots() {
        dotFirst.visibility = View.VISIBLE
        dotSecond.visibility = View.VISIBLE
        dotThird.visibility = View.VISIBLE
        animateIsTyping()
    }

    fun hideDots() {
        // Visibility changes here and the running alpha animations are stopped.
        stopDots()
        // INVISIBLE keeps the dots' space, so the layout does not shift, and it is the state
        // onAttachedToWindow checks before resuming.
        dotFirst.visibility = View.INVISIBLE
        dotSecond.visibility = View.INVISIBLE
        dotThird.visibility = View.INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Dots still shown (visible) when the view comes back start animating again.
        if (dotFirst.visibility == View.VISIBLE) {
            animateIsTyping()
        }
    }

    override fun onDetachedFromWindow() {
        stopDots()
        super.onDetachedFromWindow()
    }

    private fun stopDots() {
        for (dot in listOf(dotFirst, dotSecond, dotThird)) {
            // The listener is cleared before cancel so that the cancel's end callback does not
            // start the next step of the chain.
            dot.animate().setListener(null)
            dot.animate().cancel()
        }
    }


    private fun animateIsTyping() {
        // Stopping first keeps a restart from stacking a second chain on top of running
        // animations.
        stopDots()
        // Each dot runs 0.2, 0.5 and 0.1 in rotation and ends where it started: first 0.2 to 0.5
        // to 0.1 to 0.2, second 0.5 to 0.1 to 0.2 to 0.5, third 0.1 to 0.2 to 0.5 to 0.1.
        dotFirst.alpha = 0.2f
        dotSecond.alpha = 0.5f
        dotThird.alpha = 0.1f

        // Each step takes 190 ms of delay plus 200 ms of animation, so one cycle of three steps
        // lasts about 1170 ms before the first dot restarts it.
        animateDotThen(dotFirst, 0.5f) {
            animateDotThen(dotFirst, 0.1f) {
                animateDotThen(dotFirst, 0.2f) {
                    animateIsTyping()
                }
            }
        }

        animateDotThen(dotSecond, 0.1f) {
            animateDotThen(dotSecond, 0.2f) {
                animateDot(dotSecond, 0.5f)
            }
        }

        animateDotThen(dotThird, 0.2f) {
            animateDotThen(dotThird, 0.5f) {
                animateDot(dotThird, 0.1f)
            }
        }
    }

    private fun animateDotThen(dot: View, alpha: Float, action: () -> Unit): ViewPropertyAnimator {
        // A view has a single animator, so this listener replaces the null set by animateDot, and
        // each dot has only one pending callback at a time.
        return animateDot(dot, alpha).setListener(TypingDotsAnimationEndListener(action))
    }

    private fun animateDot(dot: View, alpha: Float): ViewPropertyAnimator {
        // The listener is reset to null so that a plain final step does not rerun the callback
        // left over from the previous step on the same animator.
        return dot.animate()
                .alpha(alpha)
                .setDuration(200)
                .setStartDelay(190)
                .setListener(null)
    }

    /**
     * Runs the callback on every end, including ends caused by cancel, which is why stopDots
     * clears listeners before cancelling.
     */
    private class TypingDotsAnimationEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            callback()
        }
    }
}
