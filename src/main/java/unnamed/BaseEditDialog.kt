package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.belberix.App
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

/**
 * Base dialog that asks the user for a single line of text
 */
abstract class BaseEditDialog(activity: Activity) : BaseDialog(activity) {
    /**
     * The edit text field for user input
     */
    val inputField: EditText
    /**
     * The text for the character counter
     */
    val counterView: TextView
    /**
     * The container shown while the confirmed text is being processed
     */
    val waitingContainer: View
    /**
     * Shows the confirmed text while waiting
     */
    val waitingTitle: TextView
    /**
     * Shows the progress or error text while waiting
     */
    val waitingDescription: TextView

    /**
     * The title of the dialog
     */
    protected abstract val title: String

    /**
     * The text the input field starts with. By default, its a blank string.
     */
    protected open fun getInitialText(): String? {
        return ""
    }

    /**
     * The description shown while the confirmed text is being processed
     */
    protected abstract fun getProgressText(): String

    /**
     * Setting the maximum amount of characters of which the user can write in the EditText box.
     */
    protected abstract val maxLength: Int

    /**
     * Hint to let the user know what is being asked of them. Default is blank.
     */
    protected open val hint: String
        get() = ""

    /**
     * The text length from which the character counter is shown. Default is 0.
     */
    protected open val minLength: Int
        get() = 0

    /**
     * Whether an empty text may be confirmed
     */
    protected open fun allowsEmptyText(): Boolean {
        // When false, a text that trims to empty is never confirmed.
        return false
    }

    /**
     * Turns the given error into the text shown to the user
     * @param proposedMessage
     * @return Resultant string
     */
    protected abstract fun formatErrorText(proposedMessage: String?): String

    override fun isFullscreen(): Boolean {
        return false
    }

    /**
     * Called with the trimmed text once the user has confirmed it
     * @param finalText
     */
    protected abstract fun onConfirmed(finalText: String)

    init {
        val contentView = View.inflate(context, com.plato.android.R.layout.dialog_base_edit, null)
        inputField = contentView.findViewById<View>(com.plato.android.R.id.input_edit_text) as EditText
        counterView = contentView.findViewById<View>(com.plato.android.R.id.input_edit_progress_text) as TextView
        waitingContainer = contentView.findViewById(com.plato.android.R.id.waiting_container)
        waitingTitle = contentView.findViewById<View>(com.plato.android.R.id.waiting_title_text_view) as TextView
        waitingDescription = contentView.findViewById<View>(com.plato.android.R.id.waiting_description_text_view) as TextView
        counterView.typeface = MainActivity.Fonts.instance.regularFont
        waitingTitle.typeface = MainActivity.Fonts.instance.regularFont
        waitingDescription.typeface = MainActivity.Fonts.instance.regularFont
        setView(contentView)
        // No listener is set here. Clicks are handled by the listener that bindConfirmClick
        // installs in onStart.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(com.plato.android.R.string.plato_ok), null as DialogInterface.OnClickListener?)
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(com.plato.android.R.string.plato_cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                Util.hideKeyboard(inputField)
            }
        })
        setTitle(title)
    }

    /**
     * Hides the keyboard before executing normal dismiss steps
     */
    public override fun dismiss() {
        // Hiding the keyboard first keeps it from staying open after the dialog is gone.
        Util.hideKeyboard(inputField)
        super.dismiss()
    }

    /**
     * The positive button confirms the trimmed text if it is not empty or empty text is allowed
     */
    private fun bindConfirmClick() {
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val rawText = inputField.text.toString()
                // This drops every char up to a space, including tabs and control chars. Example:
                // "  ab\t" gives "ab".
                val finalText = rawText.trim { it <= ' ' }
                if (finalText.length > 0 || allowsEmptyText()) {
                    // This swaps the input for the waiting view and disables OK, so the same text
                    // cannot be confirmed twice. The subclass ends the wait with showError or
                    // dismiss.
                    inputField.visibility = View.GONE
                    counterView.visibility = View.GONE
                    waitingContainer.visibility = View.VISIBLE
                    waitingTitle.text = finalText
                    waitingDescription.setTextColor(MainActivity.Palette.instance.offColor)
                    waitingDescription.text = getProgressText()
                    setPositiveEnabled(false)
                    onConfirmed(finalText)
                }
            }
        })
    }

    /**
     * Limits the editText field to maxLength characters
     */
    private fun applyLengthFilter() {
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        inputField.filters = filters
    }

    /**
     * Shows the character counter once the text has reached minLength
     */
    private fun updateCounter() {
        val current = inputField.text.length
        if (current < minLength) {
            // INVISIBLE keeps the counter's space in the layout.
            counterView.visibility = View.INVISIBLE
        } else {
            counterView.visibility = View.VISIBLE
            // Example: with minLength 10 and maxLength 20, 9 chars hide the counter and 12 chars
            // show "12/20".
            counterView.text = current.toString() + "/" + maxLength
        }
    }

    /**
     * Sets up the input field and its listeners and shows the keyboard
     */
    public override fun onStart() {
        super.onStart()
        // The filter is set before setText, so an initialText longer than maxLength is cut to
        // maxLength.
        applyLengthFilter()
        inputField.hint = hint
        inputField.setSelectAllOnFocus(true)
        inputField.setText(getInitialText())
        inputField.addTextChangedListener(object : EmptyTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Replacing the text calls this watcher again, and that second pass updates the
                // button and counter. Example: pasting "a\nb" leaves "ab".
                if (text.contains("\n")) {
                    val cleanText = text.replace("\n", "")
                    s.replace(0, s.length, cleanText, 0, cleanText.length)
                } else {
                    // This uses the untrimmed length, so spaces alone enable OK. The click then
                    // does nothing unless empty text is allowed.
                    val isEnabled = allowsEmptyText() || s.length > 0
                    setPositiveEnabled(isEnabled)
                    updateCounter()
                }
            }
        })
        // setText ran before the watcher was added, so the counter is updated by hand here.
        updateCounter()
        bindConfirmClick()
        // OK stays disabled until the first edit, even when initialText is not empty.
        setPositiveEnabled(false)
        inputField.requestFocus()
        val window = window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * Sets the error text so the user can read the error they've received in red, and lets them try again
     * @param errorText
     */
    protected fun showError(errorText: String?) {
        waitingDescription.setTextColor(MainActivity.Palette.instance.mediumRedColor)
        waitingDescription.text = formatErrorText(errorText)
        Util.hideKeyboard(inputField)
        getButton(DialogInterface.BUTTON_POSITIVE).setText(com.plato.android.R.string.plato_try_again)
        setPositiveEnabled(true)
        // Retry restores the OK label and the confirm listener and keeps the typed text for
        // editing.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                waitingContainer.visibility = View.GONE
                getButton(DialogInterface.BUTTON_POSITIVE).setText(com.plato.android.R.string.plato_ok)
                bindConfirmClick()
                inputField.visibility = View.VISIBLE
                updateCounter()
                inputField.requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        })
    }

    /**
     * Dismisses the dialog and shows the message with the given string id to the user
     * @param errorStringId
     */
    protected fun dismissAndReport(errorStringId: Int) {
        dismiss()
        // The toast is shown after dismissing, since the dialog no longer shows the error.
        App.showToastRes(errorStringId)
    }

    /**
     * Enables or disables the positive button
     * @param isEnabled
     */
    private fun setPositiveEnabled(isEnabled: Boolean) {
        // This is only called from onStart onward, once the button exists.
        val positiveButton = getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = isEnabled
    }
}
