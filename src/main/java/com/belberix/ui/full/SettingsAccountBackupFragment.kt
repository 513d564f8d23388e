/*
 * Shows one of four account backup or recovery screens, picked by the Screen value stored in the
 * fragment arguments. onCreateView reads that value into screen, then fills in the title,
 * description and input field, and wires the submit button. A text watcher on the input enables
 * submit only for input that passes a check: a well-formed email on email screens, or any text on
 * code screens. Submit sends the trimmed input to the NetworkUtils call for the current screen.
 * Success callbacks show a toast and leave through onBackPressed, while errors show the server
 * message or a fallback string.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.perf.metrics.AddTrace
import com.belberix.App
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity.Fonts
import com.belberix.ui.full.MainActivity.Palette
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import com.plato.android.R
import unnamed.LengthTextWatcher

class SettingsAccountBackupFragment : BaseFragment() {
    private var editText: EditText? = null
    /**
     * Set once in onCreateView from the arguments and read by every when below; while it is null,
     * each of them falls to its else branch.
     */
    private var screen: Screen? = null
    /**
     * Assigned in setupSubmitButton, which runs after setEditText, so the watcher reaches it
     * through null-aware calls.
     */
    private var submitView: TextView? = null

    enum class Screen {
        BACKUP_EMAIL,
        BACKUP_CODE,
        RECOVER_EMAIL,
        RECOVER_CODE
    }

    companion object {
        val TAG: String = SettingsAccountBackupFragment::class.java.simpleName

        /**
         * The key written here must match the one onCreateView reads back, or the fragment opens
         * with no screen.
         */
        fun newInstance(screen: Screen): SettingsAccountBackupFragment {
            val fragment = SettingsAccountBackupFragment()
            val args = Bundle()
            args.putSerializable("settings_account_screen", screen)
            fragment.arguments = args
            return fragment
        }
    }

    private fun getScreenTitle(): String = getString(when (screen) {
        Screen.BACKUP_EMAIL -> R.string.register_with_email

        Screen.RECOVER_EMAIL -> R.string.login_with_email
        Screen.RECOVER_CODE -> R.string.enter_login_code

        Screen.BACKUP_CODE -> R.string.enter_registration_code
        else -> 0
    })

    /**
     * RECOVER_CODE shows nothing here because its sending toast appears only after the user
     * confirms the dialog in setRecoverConfirmation.
     */
    private fun showSubmitLaunchedToast(){
        withMainActivity {
            when (screen) {
                Screen.BACKUP_CODE -> showShortToast(R.string.plato_sending_code)
                Screen.BACKUP_EMAIL,
                Screen.RECOVER_EMAIL -> showShortToast(R.string.plato_sending_email)
                else -> {}
            }
        }
    }

    private fun showShortToast(stringResId: Int) = withMainActivity { Toast.makeText(activity, stringResId, Toast.LENGTH_SHORT).show() }

    /**
     * An onError(null) or onError("") shows the fallback resource; any other text is shown as it
     * came from the server.
     */
    private fun showError(message: String?, defaultStringId: Int) {
        if (message.isNullOrEmpty()) {
            showToastResId(defaultStringId)
        } else {
            showToast(message)
        }
    }
    /**
     * On success the entered email is formatted into the toast, and the fragment closes.
     */
    private fun sendBackupEmail(email: String) = NetworkUtils.instance.unfriendByEmail(email, object : NetworkUtils.CommandListener {
        override fun onSuccess() {
            showToastResId(R.string.plato_sending_email_success, email)
            activity?.onBackPressed()
        }

        override fun onError(message: String?) = showError(message, R.string.plato_sending_email_error)
    })

    /**
     * Recovery codes are not sent at once: a dialog naming the current user's display name must be
     * confirmed first, and only then is claimCode called.
     */
    private fun setRecoverConfirmation(recoveryCode: String) = withMainActivity {
        PopupUtils.instance.showDelayedDialog(
            it,
            R.string.plato_login,
            R.string.plato_login,
            getString(R.string.plato_recover_confirm_text, App.me.displayName)
        ) {
            showToastResId(R.string.plato_sending_code)
            loginWithCode(recoveryCode)
        }
    }

    private fun sendRecoveryEmail(email: String) = NetworkUtils.instance.inviteByEmail(email, object : NetworkUtils.CommandListener {
        override fun onSuccess() {
            showToastResId(R.string.plato_sending_login_code_to_email_success, email)
            activity?.onBackPressed()
        }

        override fun onError(message: String?) = showError(message, R.string.plato_sending_email_error)
    })

    private fun loginWithCode(code: String) = NetworkUtils.instance.claimCode(code, object : NetworkUtils.CommandListener {
        override fun onSuccess() {
        }

        override fun onError(message: String?) = showError(message, R.string.login_failure_with_email_text)
    })

    /**
     * Besides closing the screen, success also dismisses the backup hint kept by
     * ConversationsFragment.
     */
    private fun registerWithCode(code: String) = NetworkUtils.instance.redeemCode(code, object : NetworkUtils.CommandListener {
        override fun onSuccess() {
            ConversationsFragment.dismissBackupHint(context)
            showToastResId(R.string.register_success)
            activity?.onBackPressed()
        }

        override fun onError(message: String?) = showError(message, R.string.register_failure_with_email_text)
    })

    private fun setupSubmitButton(view: View) {
        submitView = view.findViewById(R.id.plato_account_submit)
        submitView?.typeface = Fonts.instance.semiboldFont
        submitView?.setOnClickListener {
            showSubmitLaunchedToast()
            Util.hideKeyboardForFragment(this)
            // Trimming means an input such as " 1234 " is sent as "1234".
            val text = editText?.text.toString().trim()

            // Each screen maps to exactly one action, and RECOVER_CODE goes through the
            // confirmation dialog.
            when (screen) {
                Screen.BACKUP_CODE -> registerWithCode(text)
                Screen.RECOVER_EMAIL -> sendRecoveryEmail(text)

                Screen.RECOVER_CODE -> setRecoverConfirmation(text)
                Screen.BACKUP_EMAIL -> sendBackupEmail(text)
                else -> {}
            }
        }
    }

    private fun setupDescription(view: View) {
        val descriptionTextView = view.findViewById<TextView>(R.id.plato_account_text)
        descriptionTextView.typeface = Fonts.instance.regularFont
        descriptionTextView.setText(
            when (screen) {
                Screen.BACKUP_EMAIL -> R.string.register_with_email_text
                Screen.RECOVER_EMAIL -> R.string.login_with_email_text
                Screen.RECOVER_CODE -> R.string.enter_login_code_text
                Screen.BACKUP_CODE -> R.string.enter_registration_code_text
                else -> 0
            }
        )
    }

    private fun setEditText(view: View) {
        editText = view.findViewById(R.id.plato_account_edit_text)
        editText?.typeface = Fonts.instance.regularFont
        // Email screens check the format with Util.isValidEmail, and code screens accept any text
        // with at least one character; for example, typing "5" on BACKUP_CODE enables submit.
        editText?.addTextChangedListener(LengthTextWatcher { count, editable ->
            val isValid = when (screen) {
                Screen.BACKUP_EMAIL,
                Screen.RECOVER_EMAIL -> Util.isValidEmail(editable)
                else -> count > 0
            }

            // The colour and the enabled state change together, so a greyed button also ignores
            // taps.
            if (isValid) {
                submitView?.setTextColor(Palette.instance.darkBlueColor)
                submitView?.isEnabled = true
            } else {
                submitView?.setTextColor(Palette.instance.offColor)
                submitView?.isEnabled = false
            }
        })

        // Code screens get a numeric keypad and email screens get an email-address keyboard.
        editText?.inputType = when (screen) {
            Screen.BACKUP_CODE,
            Screen.RECOVER_CODE -> InputType.TYPE_CLASS_NUMBER

            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        // The field takes focus and raises the keyboard as soon as the view is built.
        editText?.requestFocus()
        Util.showKeyboard(editText)
    }

    private fun setNavigationBar(view: View) {
        val title = view.findViewById<TextView>(R.id.plato_settings_title)
        title.typeface = Fonts.instance.semiboldFont
        title.text = getScreenTitle()
        // The keyboard is hidden before navigating back so that it is not left open over the
        // previous screen.
        view.findViewById<ImageButton>(R.id.plato_button_back).setOnClickListener { withMainActivity { mainActivity ->
            Util.hideKeyboardForFragment(this)
            mainActivity.onBackPressed()
        } }
    }

    @AddTrace(name = "SettingsAccountBackupFragment.onCreateView")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.plato_fragment_settings_account_backup, container, false)
        val b = arguments
        // Without arguments, screen stays null and the title, description and submit action have
        // no screen-specific branch.
        if (b != null) {
            screen = b.getSerializable("settings_account_screen") as Screen
        }
        // setEditText must run before setupSubmitButton only because the watcher tolerates a null
        // submitView; the button reference is filled in afterwards.
        setNavigationBar(rootView)
        setupDescription(rootView)
        setEditText(rootView)
        setupSubmitButton(rootView)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
