/*
 * Reports the new length and the Editable after each text change.
 */
package unnamed

import android.text.Editable

class LengthTextWatcher(private val onLengthChanged: (Int, Editable) -> Unit): EmptyTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        onLengthChanged(s.length, s)
    }
}
