/*
 * Removes the held global layout listener from the ViewTreeObserver it is invoked with, undoing
 * GlobalLayoutAttacher.
 */
package com.belberix.ui.full

import android.view.ViewTreeObserver

class GlobalLayoutDetacher(val listener: ViewTreeObserver.OnGlobalLayoutListener) : (ViewTreeObserver) -> Unit {
    override fun invoke(it: ViewTreeObserver) {
        it.removeOnGlobalLayoutListener(listener)
    }
}
