/*
 * Registers the held global layout listener on whichever ViewTreeObserver it is invoked with.
 */
package com.belberix.ui.full

import android.view.ViewTreeObserver

class GlobalLayoutAttacher(val listener: ViewTreeObserver.OnGlobalLayoutListener) : (ViewTreeObserver) -> Unit {
    override fun invoke(it: ViewTreeObserver) {
        it.addOnGlobalLayoutListener(listener)
    }
}
