package com.belberix.ui.full

import android.view.View
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.utils.PopupUtils

/* ----------------------------------------------------------------- */
/* ProfileCardClickListener <<UI.Full>>                              */
/* ----------------------------------------------------------------- */

internal class ProfileCardClickListener(
        private val fragment: ConversationFragment,
        private val values: ProfileCardDialog.DialogValues) : View.OnClickListener
{

    /* ---------------------------------------------- */
    /* On Click                                       */
    /* ---------------------------------------------- */

    override fun onClick(v: View) {
        // Shows the profile card with the values captured when this listener was built, not values
        // read at click time.
        fragment.withMainActivity({ mainActivity ->
            mainActivity.let { PopupUtils.showProfileCard(it, values) }
        })
    }

}
