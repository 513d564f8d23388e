/*
 * Shows the network bar on the given fragment by delegating to BaseFragment.
 */
package com.belberix.ui.full

object GoodNetworkStatusCallback {
    fun showGoodNetworkStatus(baseFragment: BaseFragment) {
        baseFragment.showNetworkBar()
    }
}
