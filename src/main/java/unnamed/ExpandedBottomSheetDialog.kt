/*
 * Bottom sheet dialog that opens fully expanded: after the base onStart it finds the sheet
 * container and sets it to STATE_EXPANDED, leaving the state alone if that view is absent.
 */
package unnamed

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.plato.android.R

open class ExpandedBottomSheetDialog(activity: Activity) : BottomSheetDialog(activity) {
    override fun onStart() {
        super.onStart()
        findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it).setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }
}
