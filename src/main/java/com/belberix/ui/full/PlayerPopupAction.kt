/*
 * When invoked with an activity, it sets the given individual's picture on the seat view's player
 * view through PlayerPictures.
 */
package com.belberix.ui.full

import com.belberix.addressee.Individual
import unnamed.PlayerPictures
import unnamed.SeatView

class PlayerPopupAction(val view: SeatView, val player: Individual): (MainActivity) -> Unit {

    override fun invoke(activity: MainActivity) {
        showPlayerActions(activity)
    }

    private fun showPlayerActions(activity: MainActivity) {
        PlayerPictures.setAddresseePicture(view.player, player)
    }
}
