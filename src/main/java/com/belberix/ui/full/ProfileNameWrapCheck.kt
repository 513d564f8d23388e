package com.belberix.ui.full

import com.belberix.GameView
import com.belberix.utils.Util
import kotlin.jvm.internal.Ref
import unnamed.SeatView

class ProfileNameWrapCheck(
        val seat: SeatView,
        val label: String,
        val fragment: GameFragment,
        val ref: Ref.IntRef,
        length: Int,
        val views: Array<SeatView>,
        radius: Int,
        val gameView: GameView
        ) : Runnable {
    /**
     * lineCount reads zero before the name TextView is laid out, so this only acts when run after
     * layout.
     */
    override fun run() {
        // A name that wraps is remembered and cut down to a single line
        if (seat.name.lineCount > 1) {
            fragment.displayedNames.add(label)
            Util.ellipsizeToLines(seat.name, 1)
        }
    }
}
