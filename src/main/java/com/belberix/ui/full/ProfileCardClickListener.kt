/*
 * A click listener that shows the profile card popup with its stored dialog values. It uses the
 * MainActivity the fragment provides, not the clicked view.
 */
package com.belberix.ui.full

import android.view.View
import com.belberix.GameView
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.utils.PopupUtils
import kotlin.jvm.internal.Ref
import unnamed.SeatView

/* ----------------------------------------------------------------- */
/* ProfileCardClickListener <<UI.Full>>                              */
/* ----------------------------------------------------------------- */

internal class ProfileCardClickListener(
        private val fragment: BaseConversationFragment,
        private val values: ProfileCardDialog.DialogValues) : View.OnClickListener
{

    // Constructor for game screens. It keeps only the values and the fragment. The ref, length,
    // views, radius and gameView arguments are not stored or used.
    constructor(values: ProfileCardDialog.DialogValues, fragment: GameFragment, ref: Ref.IntRef,
                length: Int, views: Array<SeatView>, radius: Int, gameView: GameView) : this(fragment, values)

    /* ---------------------------------------------- */
    /* On Click                                       */
    /* ---------------------------------------------- */

    override fun onClick(v: View) {
        fragment.withMainActivity({ mainActivity ->
            mainActivity.let { PopupUtils.showProfileCard(it, values) }
        })
    }

}
