/*
 * Contract for starting and stopping a confetti effect on a KonfettiView, given its config and
 * layout width.
 */
package unnamed

import nl.dionsegijn.konfetti.KonfettiView

interface ConfettiAnimator {
    fun start(konfettiView: KonfettiView, params: ConfettiConfig,
              layoutWidth: Int)

    fun stop(konfettiView: KonfettiView, params: ConfettiConfig,
             layoutWidth: Int)
}
