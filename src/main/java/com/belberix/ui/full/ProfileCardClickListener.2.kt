/*
 * A click shows a profile card built from the stored DialogValues, opened through PopupUtils with
 * the activity that the fragment's withMainActivity passes in; the values are fixed at
 * construction, so every click shows the same card.
 */
package com.belberix.ui.full

import android.view.View
import com.belberix.GameView
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.utils.PopupUtils
import kotlin.jvm.internal.Ref
import unnamed.SeatView

class ProfileCardClickListener(
        val values: ProfileCardDialog.DialogValues,
        val fragment: GameFragment, val ref: Ref.IntRef,
        length: Int, val views: Array<SeatView>,
        radius: Int, val gameView: GameView
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.withMainActivity {
            PopupUtils.instance.showProfileCard(it, values)
        }
    }
}
