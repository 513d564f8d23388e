/*
 * Bridges a Kotlin lambda to Android's dialog dismiss listener, calling it on every dismissal.
 */
package com.belberix.ui.customview.dialog

import android.content.DialogInterface

internal class DismissListenerAdapter(val onDismiss: () -> Unit) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        onDismiss.invoke()
    }
}
