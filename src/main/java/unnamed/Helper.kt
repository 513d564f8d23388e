/*
 * Both prepare and release have empty bodies, so calling them does nothing.
 */
package unnamed

object Helper {
    fun prepare() {}
    fun release() {}
}
