/*
 * Base class for fragments that logs each of its lifecycle callbacks, keeps an event subscription
 * alive from attach to detach, and binds a shared profile avatar. In onAttach it subscribes every
 * event in subscribedEvents and takes the host context as BaseGroupFragmentInterface. In
 * onViewCreated it finds the network bar and binds the avatar. The network bar reference is
 * therefore usable only between onViewCreated and onDestroyView. A MY_PROFILE_UPDATED event
 * rebinds the avatar, and avatar clicks are forwarded to the host.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.App
import com.belberix.event.EventObservable
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.ui.customview.NetworkBar
import com.plato.android.R
import unnamed.ExceptionUtils
import unnamed.PlayerPictures

abstract class BaseFragment : Fragment(), EventObservable.EventObserver {

    private var groupInterface: BaseGroupFragmentInterface? = null
    private var networkBar: NetworkBar? = null

    /**
     * Read in both onAttach and onDetach, so an override should give the same events each time or
     * some subscriptions will never be removed.
     */
    open val subscribedEvents = listOf(EventObservable.Event.MY_PROFILE_UPDATED)

    /**
     * Does nothing while no view exists, because networkBar is null outside the onViewCreated to
     * onDestroyView window.
     */
    open fun showNetworkBar() {
        networkBar?.resetAndPoll()
    }

    open fun hideNetworkBar() {
        networkBar?.checkState()
    }

    open fun getAvatarView(): SimpleDraweeView? = null

    /**
     * Defaults to the avatar, so overriding only getAvatarView also makes that view clickable.
     */
    open fun getClickableView(): View? = getAvatarView()

    open fun hasCustomBack(): Boolean = false

    /**
     * Runs from onViewCreated and again on each MY_PROFILE_UPDATED event, so the picture follows
     * App.me.
     */
    fun bindProfileView() {
        getAvatarView()?.let { PlayerPictures.setAddresseePicture(it, App.me) }
        getClickableView()?.setOnClickListener {
            groupInterface?.onViewClicked()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logLifecycle("onCreate")
        super.onCreate(savedInstanceState)
    }

    open fun onPrepare() {}

    open fun onAdSdkInitializationFinished() {}

    override fun onDestroy() {
        logLifecycle("onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        logLifecycle("onStart")
        super.onStart()
    }

    override fun onStop() {
        logLifecycle("onStop")
        super.onStop()
    }

    override fun onResume() {
        logLifecycle("onResume")
        super.onResume()
    }

    override fun onPause() {
        logLifecycle("onPause")
        super.onPause()
    }

    override fun onDetach() {
        logLifecycle("onDetach")
        super.onDetach()
        // Removes each event once, matching the additions made in onAttach.
        for (event in subscribedEvents) {
            EventObservable.removeObserver(event, this)
        }
    }

    override fun onDestroyView() {
        logLifecycle("onDestroyView")
        // Cleared before super so that later show or hide calls become no-ops instead of touching
        // a destroyed view.
        networkBar = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        logLifecycle("onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        logLifecycle("onAttach")
        super.onAttach(context)
        val currentEvents = subscribedEvents
        // For events [A, A] the set has size 1 against a list size of 2, so an error is reported,
        // yet the loop below still adds A twice.
        if (currentEvents.toSet().size != currentEvents.size) {
            ExceptionUtils.reportError("Attempt to subscribe multiple times to the same event in ${javaClass.simpleName}, ${currentEvents.joinToString()}")
        }
        for (event in currentEvents) {
            EventObservable.addObserver(event, this)
        }
        // The subscriptions above are already registered if this cast fails and rethrows.
        groupInterface = try {
            context as BaseGroupFragmentInterface
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement BaseGroupFragmentInterface")
        }
    }

    fun showToast(stringToDisplay: String) {
        withMainActivity { Toast.makeText(it, stringToDisplay, Toast.LENGTH_LONG).show() }
    }

    fun showToastResId(stringResId: Int) {
        withMainActivity { Toast.makeText(activity, stringResId, Toast.LENGTH_LONG).show() }
    }

    fun showToastResId(stringResId: Int, vararg formatArgs: Any) {
        withMainActivity {
            Toast.makeText(activity, getString(stringResId, *formatArgs), Toast.LENGTH_LONG).show()
        }
    }

    fun goBack() {
        // Handler() binds to the calling thread's looper and defers the back press until the
        // current message finishes; activity is read again at that point and may be null by then.
        Handler().post {
            activity?.onBackPressed()
        }
    }

    fun logLifecycle(s: String) {
        val message = "${javaClass.simpleName}: $s"
        UserActivityLogger.logUiComponentLifeCycle(message)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logs only whether a saved state exists, not its contents.
        logLifecycle("onCreateView, state: ${if (savedInstanceState != null) "not null" else "null"}")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        networkBar = view.findViewById(R.id.network_bar)
        // A missing bar is reported but not fatal; the bar methods then do nothing.
        if (networkBar == null) {
            ExceptionUtils.reportError("Each fragment should contain NetworkBar")
        }
        bindProfileView()
    }

    // Runs the action only while hosted by a live, non-finishing MainActivity.
    fun withMainActivity(toExecute: (MainActivity) -> Unit) {
        val hostingActivity = activity
        if (hostingActivity != null && !hostingActivity.isFinishing && isAdded && hostingActivity is  MainActivity) {
            toExecute.invoke(hostingActivity)
        }
    }

    /**
     * Same check and action as withMainActivity.
     */
    fun runIfAdded(toExecute: (MainActivity) -> Unit) = withMainActivity(toExecute)

    // True while withMainActivity would run its action.
    val isFragmentActive: Boolean
        get() {
            val hostingActivity = activity
            return hostingActivity != null && !hostingActivity.isFinishing && isAdded && hostingActivity is MainActivity
        }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        // Other subscribed events are ignored here, so subclasses override this to handle them.
        when(eventType) {
            EventObservable.Event.MY_PROFILE_UPDATED -> bindProfileView()
            else -> {}
        }
    }
    /**
     * The hosting context must implement this, or onAttach throws.
     */
    interface BaseGroupFragmentInterface {
        fun onViewClicked()
    }
}
