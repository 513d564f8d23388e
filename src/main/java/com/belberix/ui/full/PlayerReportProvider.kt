/*
 * Each call asks the fragment to build report parameters from the player's safeName, so the result
 * is whatever createReportParams gives for that name at the time of the call.
 */
package com.belberix.ui.full

import com.belberix.GameView
import com.belberix.ReportUserPoster
import com.belberix.addressee.Individual
import kotlin.jvm.internal.Ref
import unnamed.SeatView

class PlayerReportProvider(
        val player: Individual,
        val fragment: GameFragment,
        val counter: Ref.IntRef,
        val length: Int,
        val profileViews: Array<SeatView>,
        val radius: Int,
        val gameView: GameView
) : () -> ReportUserPoster.Params {
    override fun invoke(): ReportUserPoster.Params {
        return fragment.createReportParams(player.safeName)
    }
}
