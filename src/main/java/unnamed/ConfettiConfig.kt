/*
 * Holds confetti options: whether to fade out, and a lifetime defaulting to 2000.
 */
package unnamed

data class ConfettiConfig(var fadeOut: Boolean = false, var timeToLive: Long = 2000)
