/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing each clicked view through.
 */
package unnamed

import android.view.View

class ClickListenerAdapter(private val onClickAction: (View) -> Unit): View.OnClickListener {
    override fun onClick(v: View) {
        onClickAction(v)
    }
}
