/*
 * An EditText that reports its current text through editTextBackClick when Back is released while
 * the keyboard is shown, before the IME handles the key.
 */
package com.belberix.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import com.belberix.utils.PopupUtils

class EditTextWithBackEvent : AppCompatEditText {
    var editTextBackClick: ((String) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                editTextBackClick?.invoke(text.toString())

                // If a popup was dismissed, Back is consumed; otherwise the event goes to the
                // default handling.
                if (PopupUtils.instance.dismissPopupWindow()) {
                    return true
                }
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
