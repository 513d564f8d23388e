/*
 * An action taking no arguments whose invoke does nothing.
 */
package com.belberix.ui.full

import unnamed.ResultProvider

internal object AddFriendAction : () -> Unit {
    override operator fun invoke() {

    }
}
