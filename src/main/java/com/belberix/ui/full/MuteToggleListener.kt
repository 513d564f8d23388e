/*
 * Each click flips the game session's mute flag, then has the fragment refresh its mute label
 * text.
 */
package com.belberix.ui.full

import android.view.View
import com.belberix.GameView

class MuteToggleListener(val gameView: GameView, val fragment: GameFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        gameView.session.mute = !gameView.session.mute
        fragment.updateMuteText()
    }
}
