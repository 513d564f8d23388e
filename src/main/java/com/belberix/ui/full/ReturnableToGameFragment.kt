/*
 * A base fragment that keeps a game session id and its addressee so that pressing back can return
 * to that conversation. putGameArguments writes both values into an arguments bundle. onCreateView
 * reads them back, using a non-empty saved state in place of the arguments, and
 * onSaveInstanceState writes them again. Subclasses call super.onCreateView to load these values
 * and build their own view, because this one returns null.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belberix.App
import com.belberix.addressee.Addressee
import plato.lib.common.UUID

abstract class ReturnableToGameFragment: BaseFragment() {

    companion object {
        fun putGameArguments(bundle: Bundle, session: App.PSession?, addressee: Addressee?) {
            if (session != null) {
                bundle.putSerializable("psession_id", session.sessionId)
            }
            if (addressee != null) {
                bundle.putSerializable("game_addressee_key", addressee.key)
            }
        }
    }

    var sessionId: UUID? = null
    var gameAddressee: Addressee? = null

    override fun hasCustomBack(): Boolean {
        val activity = activity
        val addressee = gameAddressee
        val sessionId = sessionId

        // Only when both values are present and the host is MainActivity does back reopen the
        // conversation after popping; otherwise it only pops. Returning true in both cases marks
        // back as handled.
        if (activity is MainActivity && addressee != null && sessionId != null) {
            activity.supportFragmentManager.popBackStack()
            activity.openConversation(addressee, sessionId)
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }

        return true
    }

    // This checks that there are game arguments without attempting to cast them.
    fun hasGameArguments()
            = arguments
            ?.let {
                it.containsKey("psession_id") && it.containsKey("game_addressee_key")
            }
            ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        withMainActivity { it.onFullScreenChanged(false) }

        // An empty saved bundle is treated as absent, so the values are then read from arguments.
        val bundle = if (savedInstanceState != null && !savedInstanceState.isEmpty) savedInstanceState else arguments

        sessionId = bundle?.getSerializable("psession_id") as UUID?

        bundle
                ?.getSerializable("game_addressee_key")
                ?.let { gameAddressee = App.parseAddressee(it) }

        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both keys are written even when their values are null, so a restored bundle is never
        // empty and takes priority over arguments.
        outState.putSerializable("psession_id", sessionId)
        outState.putSerializable("game_addressee_key", gameAddressee?.key)
    }
}
