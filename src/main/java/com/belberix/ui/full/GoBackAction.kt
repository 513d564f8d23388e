/*
 * An action that sends the activity a back press, as if Back were pressed.
 */
package com.belberix.ui.full

internal object GoBackAction : (MainActivity) -> Unit {
    override operator fun invoke(mainActivity: MainActivity) {
        mainActivity.onBackPressed()
    }
}
