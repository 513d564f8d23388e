/*
 * Dialog that lets the user pick a reason and report another player. The constructor inflates the
 * layout, fills the prompt with the reported name, sets fonts and wires the submit button.
 * Submitting writes the selected reason into the given params and reports either by name through
 * reportPlatoId or by Individual through reportIndividual, depending on byName. The dialog then
 * dismisses.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.TextView
import com.plato.android.R
import com.belberix.ReportUserPoster
import com.belberix.addressee.Individual
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

/**
 * params is changed in place: its reason is overwritten on every submit.
 */
class ReportUserDialog(activity: Activity, reportedIndividual: Individual, params: ReportUserPoster.Params, byName: Boolean = false ) : BaseDialog(activity) {
    private val spamButton: RadioButton
    private val cheatingButton: RadioButton
    private val offensiveButton: RadioButton
    private val offensiveNameButton: RadioButton

    init {
        val inflater = LayoutInflater.from(activity)
        // No parent is given because the view is handed to setView below.
        val rootView = inflater.inflate(R.layout.dialog_report, null)

        val text = rootView.findViewById<TextView>(R.id.plato_report_text)
        spamButton = rootView.findViewById(R.id.plato_report_reason_spam)
        cheatingButton = rootView.findViewById(R.id.plato_report_reason_cheating)
        offensiveButton = rootView.findViewById(R.id.plato_report_reason_offensive)
        offensiveNameButton = rootView.findViewById(R.id.plato_report_reason_offensive_name)

        val displayText = activity.getString(R.string.plato_report_text, Util.getAddresseeName(reportedIndividual, activity))
        text.text = Util.fromHtml(displayText)
        text.typeface = MainActivity.fonts.regularFont

        val selectTitle = rootView.findViewById<TextView>(R.id.select_a_reason_title)
        selectTitle.typeface = MainActivity.fonts.boldFont

        val submit = rootView.findViewById<TextView>(R.id.plato_report_submit)
        submit.typeface = MainActivity.fonts.boldFont
        submit.setOnClickListener {
            params.reason = getSelectedReason()
            // With byName set and no name on the individual, nothing is reported, but the dialog
            // still closes.
            if (byName) reportedIndividual.name?.let { PopupUtils.reportPlatoId(it, params) }
            else if (!byName) PopupUtils.reportIndividual(reportedIndividual, params)
            dismiss()
        }

        setView(rootView)
    }


    /**
     * Checks the buttons in a fixed order and returns the first checked one; with none checked the
     * reason falls back to SPAM.
     */
    private fun getSelectedReason(): ReportUserPoster.Reason {
        return when {
            spamButton.isChecked -> ReportUserPoster.Reason.SPAM
            cheatingButton.isChecked -> ReportUserPoster.Reason.CHEATING
            offensiveButton.isChecked -> ReportUserPoster.Reason.OFFENSIVE
            offensiveNameButton.isChecked -> ReportUserPoster.Reason.OFFENSIVE_NAME
            else -> ReportUserPoster.Reason.SPAM
        }
    }
}
