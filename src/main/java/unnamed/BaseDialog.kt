/*
 * An alert dialog base that, unless a subclass overrides isFullscreen to return false, shows
 * itself while briefly non-focusable and with the activity's system UI visibility copied onto its
 * own window. The companion helpers accept any AlertDialog and do nothing when the dialog has no
 * window.
 */
package unnamed

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.plato.android.R

open class BaseDialog(@field:JvmField protected val activity: Activity) : AlertDialog(activity,
    R.style.AppCompatAlertDialogStyle) {
    protected open fun isFullscreen(): Boolean {
        return true
    }

    /**
     * The flag is set and the visibility copied before super.show(), and the flag is cleared only
     * after it, so the window first appears without focus and then accepts input again.
     */
    override fun show() {
        if (isFullscreen()) {
            setNotFocusable(this)
            copySystemUiVisibility(activity, this)
            super.show()
            clearNotFocusable(this)
        } else {
            super.show()
        }
    }

    protected fun getString(stringResId: Int): String {
        return context.getString(stringResId)
    }

    companion object {
        fun setNotFocusable(dialog: AlertDialog) {
            if (dialog.window != null) {
                dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }

        fun clearNotFocusable(dialog: AlertDialog) {
            if (dialog.window != null) {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }

        fun copySystemUiVisibility(activity: Activity, dialog: AlertDialog) {
            if (dialog.window != null && dialog.window!!.decorView != null) {
                dialog.window!!.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
            }
        }
    }
}
