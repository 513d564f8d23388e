/*
 * Supplies empty beforeTextChanged and onTextChanged, so subclasses need to implement only
 * afterTextChanged.
 */
package unnamed

import android.text.TextWatcher

abstract class EmptyTextWatcher: TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

}
