/*
 * Opens the multiple chooser for a given page inside the activity's chooser container. It uses the
 * fragment's keyboard height and a single anchor view. The fragment's addressee is passed only
 * when it is an Individual, otherwise null. The game list the chooser reports back goes to
 * setGameChooserImages, so the fragment's chooser images follow the user's choice.
 */
package com.belberix.ui.full

import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.ui.customview.chooser.MultipleChooser
import unnamed.singletonList

/* ----------------------------------------------------------------- */
/* MultipleChooserAction <<UI.Full>>                                 */
/* ----------------------------------------------------------------- */

internal class MultipleChooserAction(
        private val fragment: ConversationFragment,
        private val page: MultipleChooser.Page,
        private val anchorView: ConstraintLayout) : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Opens the multiple chooser -- invoke           */
    /* ---------------------------------------------- */

    override fun invoke(mainActivity: MainActivity) {
        // Read when invoke runs, not at construction, so the chooser uses the keyboard height at
        // the moment it opens.
        val keyboardHeight = fragment.getKeyboardHeight()

        MultipleChooser.show(
                mainActivity,
                page,
                keyboardHeight,
                singletonList(anchorView),
                mainActivity.findViewById(R.id.plato_container_chooser),
                fragment.addressee as? Individual,
                { gameList -> fragment.setGameChooserImages(gameList) })
    }

}
