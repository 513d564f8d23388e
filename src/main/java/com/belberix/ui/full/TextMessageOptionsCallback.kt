/*
 * Opens a two-option action dialog for a chat message when given the main activity. The chosen
 * index goes to TextMessageOptionSelectedCallback.
 */
package com.belberix.ui.full

import com.plato.android.R
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import unnamed.ChatTextMessage

@Suppress("MemberVisibilityCanBePrivate")
class TextMessageOptionsCallback (val fragment : BaseConversationFragment,  val displayedText : String, val message : ChatTextMessage) : Function1<MainActivity, Unit> {

    override fun invoke(mainActivity: MainActivity) {

        // Copy must stay first and delete second, because the selection callback switches on these
        // positions.
        val options = ArrayList<Int>().apply {
            add(R.string.plato_copy_text)
            add(R.string.plato_delete_message)
        }

        ActionAlertDialogBuilder(mainActivity, options, TextMessageOptionSelectedCallback(this, mainActivity)).show()
    }

}
