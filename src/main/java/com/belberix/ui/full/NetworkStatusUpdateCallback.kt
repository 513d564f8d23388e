/*
 * Hides the network bar on the given fragment by delegating to BaseFragment.
 */
package com.belberix.ui.full

object NetworkStatusUpdateCallback {
    fun onNetworkStatusChanged(baseFragment: BaseFragment) {
        baseFragment.hideNetworkBar()
    }
}
