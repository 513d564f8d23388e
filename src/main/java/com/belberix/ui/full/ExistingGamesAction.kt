/*
 * Opens the dialog that lists a conversation's existing game sessions. Choosing a session is
 * passed to the fragment's onExistingGameClicked. The other callback receives a game type and
 * opens its settings popup for the fragment's current addressee. It does nothing when that
 * addressee is null.
 */
package com.belberix.ui.full

import com.belberix.App
import com.belberix.utils.PopupUtils
import java.util.ArrayList

/* ----------------------------------------------------------------- */
/* ExistingGamesAction <<UI.Full>>                                   */
/* ----------------------------------------------------------------- */

internal class ExistingGamesAction(
        private val fragment: ConversationFragment,
        private val pSessions: ArrayList<App.PSession>?)
        : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Shows existing games -- invoke                 */
    /* ---------------------------------------------- */

    override fun invoke(mainActivity: MainActivity) {
        // The session list is required. If it is null, invoke throws NullPointerException instead
        // of showing anything.
        if (pSessions != null) {
            PopupUtils.showConversationExistingGamesDialog(
                    mainActivity, pSessions,
                    { pSession -> fragment.onExistingGameClicked(pSession) },
                    { gameType ->
                        fragment.addressee?.let { addressee ->
                            PopupUtils.showSettingsPopup(mainActivity, gameType, addressee)
                        }
                    }
            )
        } else {
            throw NullPointerException()
        }
    }

}
