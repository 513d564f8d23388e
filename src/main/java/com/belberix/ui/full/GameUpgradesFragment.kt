/*
 * Shows a screen hosting a GameUpgradesView for an optional Individual, under a header whose back
 * button hands control to the activity. The individual's key travels under one bundle key:
 * newInstance puts it in the arguments, onSaveInstanceState saves it, and onCreateView restores it
 * before setting up the view, because setup receives the individual. Events from the combined
 * subscription list go to the view while it exists, and the reference is cleared in onDestroyView.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.ui.customview.iap.GameUpgradesView

/**
 * A simple [Fragment] subclass.
 */
class GameUpgradesFragment : BaseFragment() {
    override val subscribedEvents: List<EventObservable.Event>
        get() = observedEvents

    private fun setupHeader(rootView: View) {
        val headerTitle: TextView = rootView.findViewById(R.id.plato_header_title)
        headerTitle.typeface = MainActivity.Fonts.instance.semiboldFont

        val backButton: ImageButton = rootView.findViewById(R.id.plato_button_back)
        backButton.setOnClickListener { this@GameUpgradesFragment.activity?.onBackPressed() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the key under the same name that restoreIndividual reads back, so the individual
        // can be recovered on recreation even when the arguments do not carry it.
        individual?.let { individual: Individual ->
            outState.putSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL", individual.key)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference makes onEvent skip the view once its layout is gone.
        gameUpgradesView = null
    }

    private fun restoreIndividual(bundle: Bundle?) {
        // The arguments are checked first; the saved state is read only when the arguments have no
        // key.
        val individualKey = arguments?.getSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL")
                ?: bundle?.getSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL")

        // The parsed addressee is cast to Individual, so any other addressee type would throw
        // ClassCastException here.
        individualKey?.let { individual = App.parseAddressee(it) as Individual }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.plato_fragment_game_upgrades, container, false)

        // Must run before setupGameUpgradesView, which passes individual to the view's setup.
        restoreIndividual(savedInstanceState)

        setupHeader(rootView)

        setupGameUpgradesView(rootView)

        return rootView
    }

    private fun setupGameUpgradesView(rootView: View) {
        gameUpgradesView = rootView.findViewById(R.id.game_upgrades_view)
        withMainActivity { mainActivity: MainActivity ->
            gameUpgradesView?.setup(mainActivity, individual)
        }
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)

        gameUpgradesView?.let { GameUpgradesView.handleEvent(it, eventType) }
    }

    private var individual: Individual? = null
    private var gameUpgradesView: GameUpgradesView? = null
    /**
     * Starts from the view's events and appends the base class's subscriptions; this list is built
     * once at construction.
     */
    private val observedEvents: MutableList<EventObservable.Event> = GameUpgradesView.observedEvents.toMutableList().also {
        it.addAll(super.subscribedEvents)
    }

    companion object {
        val tag: String = GameUpgradesFragment::class.java.simpleName

        fun newInstance(individual: Individual?): GameUpgradesFragment {
            val fragment = GameUpgradesFragment()
            val argument =  Bundle()

            // With a null individual the arguments stay empty, and the screen is set up without
            // one.
            individual?.let { argument.putSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL", individual.key) }

            fragment.arguments = argument
            return fragment
        }
    }
}
