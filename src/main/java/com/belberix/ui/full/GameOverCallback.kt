/*
 * Shows the fragment's game-over layout for the given activity, if that layout exists, passing the
 * session, addressee, a back action and an optional rematch action.
 */
package com.belberix.ui.full

import com.belberix.App
import com.belberix.addressee.Addressee
import java.lang.ref.WeakReference

class GameOverCallback(
        val fragment: GameFragment,
        val psession: App.PSession,
        val addressee: Addressee,
        val isRematchAvailable: Boolean,
        val onRematchButtonClickListener: () -> Unit
) : (MainActivity) -> Unit {

    override fun invoke(activity: MainActivity) {
        // The activity is held only weakly, the rematch listener is passed only when
        // isRematchAvailable is true (else null), and the last lambda builds report parameters for
        // a named player.
        fragment.gameOverLayout?.show(
                WeakReference(activity), psession, addressee,
                { fragment.activity?.onBackPressed() },
                if (isRematchAvailable) onRematchButtonClickListener else null
        ) { playerName -> fragment.createReportParams(playerName) }
    }
}
