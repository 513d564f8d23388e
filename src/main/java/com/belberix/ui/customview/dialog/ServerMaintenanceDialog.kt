/*
 * Shows a server maintenance notice styled with MainActivity.Fonts, which closes when the
 * confirmation view is tapped and not on a touch outside it. Each construction stores itself in a
 * companion weak reference, so other code can call the static dismiss() to close the current
 * dialog without holding it. The default dismiss callback clears that reference again, and
 * isShowing reads it.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference
import unnamed.BaseDialog

class ServerMaintenanceDialog(activity: Activity, onDismiss: () -> Unit = { ServerMaintenanceDialog.instance = null })
    : BaseDialog(activity) {

    private val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_server_maintenance, null)
    private val confirmationView = rootView.findViewById<TextView>(R.id.maintenance_confirmation)

    init {
        confirmationView.setOnClickListener { this.dismiss() }
        confirmationView.typeface = MainActivity.Fonts.instance.boldFont

        rootView.findViewById<TextView>(R.id.maintenance_title).typeface = MainActivity.Fonts.instance.semiboldFont
        rootView.findViewById<TextView>(R.id.maintenance_body_one).typeface = MainActivity.Fonts.instance.regularFont
        rootView.findViewById<TextView>(R.id.maintenance_body_two).typeface = MainActivity.Fonts.instance.regularFont
        rootView.findViewById<TextView>(R.id.maintenance_body_three).typeface = MainActivity.Fonts.instance.regularFont

        setOnDismissListener(DismissListenerAdapter(onDismiss))

        setView(rootView)
        // The reference is weak, so the companion does not keep the dialog, or the activity it
        // belongs to, from garbage collection.
        instance = WeakReference(this)
        setCanceledOnTouchOutside(false)
    }

    companion object {
        private var instance: WeakReference<ServerMaintenanceDialog>? = null

        /**
         * Reports only whether a reference is held, not whether the referenced dialog still exists
         * or is visible.
         */
        @Suppress("unused")
        fun isShowing() = instance != null

        fun dismiss() {
            instance?.get()?.dismiss()
        }
    }

}
