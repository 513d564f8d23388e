/*
 * Handles a tap on a game chooser image by picking a dialog or navigation from the game type and
 * the chooser's status text. A null game type makes the tap do nothing. Everything else waits for
 * the fragment to supply a MainActivity. An unsupported game shows an update prompt. A group game
 * outside a Group shows an error whose confirmation dismisses the popup and navigates back.
 * Otherwise the status decides: an empty status opens the settings popup, the invited status lists
 * existing games, and any other status either opens a conversation or lists existing games.
 */
package com.belberix.ui.full

import android.view.View
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Group
import com.belberix.utils.PopupUtils
import java.util.ArrayList
import unnamed.GameType

/* ----------------------------------------------------------------- */
/* ChooserImageClickListener                                         */
/* ----------------------------------------------------------------- */

internal class ChooserImageClickListener(
        private val fragment: ConversationFragment,
        private val gameType: GameType?,
        private val chooserData: ConversationFragment.ChooserData) : View.OnClickListener
{

    /* ---------------------------------------------- */
    /* On Click                                       */
    /* ---------------------------------------------- */

    override fun onClick(v: View) {
        val gameListLayout = gameType ?: return
        fragment.withMainActivity { mainActivity ->
            if (!gameListLayout.isSupported()) {
                PopupUtils.showGameRequiresUpdateDialog(mainActivity)
            } else {
                // Group games need a Group addressee. The error dialog's confirm callback does the
                // dismissal itself, so this path returns before the shared dismiss.
                if (gameListLayout.uiData.group && fragment.addressee !is Group) {
                    PopupUtils.showGroupGameErrorDialog(
                            mainActivity, gameListLayout.localeData.title
                    ) { confirmChooserPopup() }
                    // The popup is dismissed by the confirm callback
                    return@withMainActivity
                } else {
                    val status = chooserData.status
                    // The status is compared with exact strings, so the invited case only matches
                    // the localized plato_invited text. The settings popup is skipped when the
                    // addressee is null.
                    if ("" == status) {
                        fragment.addressee?.let {
                            PopupUtils.showSettingsPopup(mainActivity, gameListLayout, it)
                        }
                        return@withMainActivity
                    } else if (fragment.getString(R.string.plato_invited) == status) {
                        fragment.showExistingGamesDialog(chooserData.sessions)
                        return@withMainActivity
                    } else {
                        val sessions: ArrayList<App.PSession>? = chooserData.sessions
                        // The conversation opens only when the session list exists but is empty
                        // and a session id is set. For example, an empty list with id set opens
                        // the conversation, while a null list or a non-empty list shows the
                        // existing-games dialog.
                        if (sessions != null && sessions.isEmpty() && chooserData.sessionId != null) {
                            fragment.addressee?.let {
                                fragment.callback?.openConversation(
                                        it, chooserData.sessionId!!)
                            }
                        } else {
                            fragment.showExistingGamesDialog(chooserData.sessions)
                            return@withMainActivity
                        }
                    }
                }
            }
            // Only two paths reach this: after the update-required dialog, and after opening the
            // conversation.
            PopupUtils.dismissPopupWindow()
        }
    }

    // Runs when the group-game error is confirmed. It closes the popup and then asks the callback,
    // if any, to navigate back.
    private fun confirmChooserPopup() {
        PopupUtils.dismissPopupWindow()
        fragment.callback?.onNavigateBack()
    }

}
