/*
 * Refreshes the given fragment by calling its onPrepare in BaseFragment.
 */
package com.belberix.ui.full

object MoPubRefreshCallback {
    fun refreshFragment(baseFragment: BaseFragment) {
        baseFragment.onPrepare()
    }
}
