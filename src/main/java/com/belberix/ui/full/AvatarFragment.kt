/*
 * Shows a four-column grid of avatars with a back button, an optional title and a select button.
 * The select button stays hidden until the adapter reports that it should be visible. Pressing it
 * sends the adapter's selectedPosition to the host activity through AvatarFragmentCallback. The
 * host must implement that interface, or onAttach throws. setTitle and setAvatarsType are only
 * read while onCreateView runs, so they must be called before the view is created.
 * applyTransitions sets slide-in and fade-out transitions on API 21 and later.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import unnamed.AvatarAdapter
import unnamed.PerfTracer

class AvatarFragment : BaseFragment() {

    /**
     * Dropping the host reference on detach means a later select click reaches no callback.
     */
    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    /**
     * The title is applied only in setupTitle, so calling this after the view exists does not
     * change what is shown.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    enum class AvatarsType {
        INDIVIDUAL,
        GROUP
    }

    // region State

    private var callback: AvatarFragmentCallback? = null
    private var selectButton: TextView? = null
    private var adapter: AvatarAdapter? = null
    private var title: String? = null
    /**
     * Passed to the adapter when it is built in setupRecycler, and defaults to INDIVIDUAL.
     */
    private var avatarsType: AvatarsType = AvatarsType.INDIVIDUAL

    // endregion

    // region Fragment Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The failed cast is thrown again with a message that names the context which lacks
            // the interface.
            callback = context as AvatarFragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FragmentCallback")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Times the whole inflation and setup, and stops just before the view is returned.
        val trace = PerfTracer.startTrace("AvatarFragment.onCreateView")

        val view = inflater.inflate(R.layout.plato_fragment_avatar, container, false)
        setupBackButton(view)
        // The select button is set up before the recycler, so the adapter's visibility callback
        // finds a button to toggle.
        setupSelectButton(view)
        setupTitle(view)
        setupRecycler(view)

        trace.stop()

        return view
    }

    // endregion

    // region Setup

    private fun setupBackButton(view: View) {
        val backButton = view.findViewById<ImageButton>(R.id.plato_avatar_button_back)
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setupSelectButton(view: View) {
        selectButton = view.findViewById(R.id.plato_avatar_select)
        selectButton?.setTypeface(MainActivity.Fonts.getButtonTypeface())
        selectButton?.setOnClickListener {
            dispatchSelection()
        }
        // Starts hidden. Only the adapter's visibility callback shows it.
        selectButton?.visibility = View.GONE
    }

    private fun setupTitle(view: View) {
        // With a null title, the title view is left exactly as the layout inflates it.
        title?.let {
            val titleView = view.findViewById<TextView>(R.id.plato_avatar_title)
            titleView.setTypeface(MainActivity.Fonts.getTitleTypeface())
            titleView.text = title
        }
    }

    private fun setupRecycler(view: View) {

        val recycler = view.findViewById<RecyclerView>(R.id.plato_avatar_recycler)
        recycler.layoutManager = GridLayoutManager(context, 4)

        // The adapter reports whether a selection makes the button usable: true shows it, false
        // hides it again.
        adapter = AvatarAdapter(resources, avatarsType) { visible ->
            selectButton?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        recycler.adapter = adapter
    }

    // endregion

    // region Dispatch

    private fun dispatchSelection() {
        // If there is no adapter, -1 is sent. Otherwise the adapter's selectedPosition is passed
        // on as it is.
        val position = adapter?.selectedPosition ?: -1
        callback?.onAvatarSelected(position)
    }

    // endregion
    fun setAvatarsType(avatarsType: AvatarsType) {
        // Must be set before onCreateView, because the adapter takes this value only once, when it
        // is built.
        this.avatarsType = avatarsType
    }

    // region Types

    interface AvatarFragmentCallback {
        fun onAvatarSelected (index : Int)
    }

    // endregion


    companion object {

        val TAG: String = AvatarFragment::class.java.simpleName

        /**
         * On versions below API 21 this does nothing, and the fragment keeps its default
         * transitions.
         */
        fun applyTransitions(avatarFragment : AvatarFragment, context : Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                avatarFragment.setEnterTransition(TransitionInflater.from(context).inflateTransition(R.transition.plato_avatar_slide))
                avatarFragment.setExitTransition(TransitionInflater.from(context).inflateTransition(R.transition.plato_avatar_fade))
            }
        }
    }
}
