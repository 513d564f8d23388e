/*
 * Full-screen dialog announcing unlocked levels, with a single dismiss button and a confetti burst
 * on show. Its companion records in private SharedPreferences whether the dialog has been
 * displayed.
 */
package unnamed

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.plato.android.R
import com.belberix.App
import com.belberix.ui.full.MainActivity
import nl.dionsegijn.konfetti.KonfettiView

class UnlockLevelsSuccessDialog(activity: Activity) :
    BaseDialog(activity) {

    var konfettiView: KonfettiView? = null

    companion object UnlockLevelsPrefs {

        fun getPrefs(): SharedPreferences =
            App.context.getSharedPreferences("UnlimitedLevelsSuccessDialogSharedPref", Activity.MODE_PRIVATE)

        const val DIALOG_DISPLAYED_PREFS_KEY = "DialogDisplayedPref"
        /**
         * False until markDialogDisplayed has stored the flag.
         */
        fun isDialogDisplayed(): Boolean = getPrefs().getBoolean(DIALOG_DISPLAYED_PREFS_KEY, false)
        fun markDialogDisplayed() = getPrefs().edit().putBoolean(DIALOG_DISPLAYED_PREFS_KEY, true).apply()

    }

    init {
        val inflater = LayoutInflater.from(context)
        val contentView = inflater.inflate(R.layout.dialog_unlock_levels_success,null)

        val buttonYes = contentView.findViewById<TextView>(R.id.dialog_unlock_levels_positive)
        // The only button hides the dialog.
        buttonYes.setOnClickListener({ hide() })
        buttonYes.typeface = MainActivity.fonts.instance.getButtonTypeface()

        // Kept as a field so show can start the confetti later.
        konfettiView = contentView.findViewById(R.id.viewKonfetti)

        contentView.findViewById<TextView>(R.id.dialog_unlock_levels_title).typeface = MainActivity.fonts.instance.getTitleTypeface()
        contentView.findViewById<TextView>(R.id.dialog_unlock_levels_body1).typeface = MainActivity.fonts.instance.getBodyTypeface()
        contentView.findViewById<TextView>(R.id.dialog_unlock_levels_body2).typeface = MainActivity.fonts.instance.getBodyTypeface()

        // Fills the window on a transparent background so only the inflated layout is visible.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setView(contentView)
        // The flag is set when the dialog is constructed, before show is called, and apply writes
        // it asynchronously.
        UnlockLevelsPrefs.markDialogDisplayed()
    }

    override fun show() {
        super.show()
        // Confetti starts only after super.show has displayed the dialog.
        konfettiView?.apply { UiUtils.showConfetti(this) }
    }

}
