/*
 * Overlays incoming chat messages addressed to the user. Each message fades out and is removed a
 * few seconds after it is added. onNewMessage passes only TO_ME messages to addMessage, which
 * inflates and binds a row, starts its fade and scrolls to the bottom. The animators list of
 * running fades and lastMessage feed isNewSender, whose result goes to MessageAdapter.bind. Any
 * touch reaching the view clears every message and is consumed.
 */
package com.belberix.ui.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.plato.android.R
import com.belberix.messages.Message
import unnamed.MessageAdapter
import unnamed.ChatTextMessage

class NewMessagesView : ScrollView {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Holds only fades that have not ended yet; an empty list means no message is currently on
     * screen.
     */
    private val animators = ArrayList<Animator>()
    var lastMessage: ChatTextMessage? = null

    private lateinit var messagesContainer: LinearLayout

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.new_messages_view, this, true)
        messagesContainer = view.findViewById(R.id.new_messages_container)
    }

    private fun fadeOutAndRemove(view: View) {
        val transitioner = messagesContainer.getLayoutTransition()
        // Only DISAPPEARING is turned off on the container's existing transition, so removing a
        // faded row does not animate a second time.
        transitioner.disableTransitionType(LayoutTransition.DISAPPEARING)
        messagesContainer.layoutTransition = transitioner
        val fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.0f)
        // A row stays fully opaque for 2000 ms and then fades over 3000 ms, so it is removed about
        // 5000 ms after being added.
        fadeOut.duration = 3000
        fadeOut.startDelay = 2000
        fadeOut.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animators.remove(animation)
                // Rows are removed by index rather than by reference; every fade has the same
                // delay and duration, so fades end in insertion order and the oldest row is at
                // index 0.
                messagesContainer.removeViewAt(0)
            }
        })
        fadeOut.start()
        animators.add(fadeOut)
    }

    private fun addMessage(textMessage: ChatTextMessage) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_game_message_to_me, messagesContainer, false)
        val messageViewHolder = MessageAdapter.MessageViewHolder(view)
        MessageAdapter.bind(messageViewHolder, textMessage, isNewSender(textMessage))
        fadeOutAndRemove(view)
        messagesContainer.addView(view)
        // Scrolls so the newest message is visible.
        fullScroll(View.FOCUS_DOWN)
        lastMessage = textMessage
    }

    fun onNewMessage(message: ChatTextMessage) {
        if (message.status == Message.Status.TO_ME) {
            addMessage(message)
        }
    }

    /**
     * Returning false means this view never consumes touches itself.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Every intercepted event, including the first DOWN, clears all messages and returns true,
        // so child rows never receive touches.
        clearMessages()
        return true
    }

    private fun isNewSender(message: Message): Boolean {
        // The && binds tighter than ||, so a message with a null individual counts as a new sender
        // only if nothing is fading or no earlier message exists.
        return animators.isEmpty() || lastMessage == null || message.individual != null && message.individual != lastMessage?.individual
    }

    fun clearMessages() {
        animators.forEach {
            // Listeners are removed before end() so onAnimationEnd cannot remove rows or change
            // the list while it is being iterated; removeAllViews clears the rows instead.
            it.removeAllListeners()
            it.end()
        }
        animators.clear()
        messagesContainer.removeAllViews()
    }
}
