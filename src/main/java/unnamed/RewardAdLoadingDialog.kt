/*
 * Shows a progress bar and a single negative button while a reward ad loads. On start the button
 * is disabled and the dialog cannot be cancelled; five seconds later the button is enabled, and
 * pressing it calls onDialogCancelled. showCompleted relabels the button OK, gives it a listener
 * that dismisses the dialog, hides the progress bar and shows the rewarded coin amount.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.plato.android.R
import com.belberix.App
import com.belberix.ui.full.MainActivity

import java.util.concurrent.TimeUnit

class RewardAdLoadingDialog(activity: Activity, private val onDialogCancelled: () -> Unit) : BaseDialog(activity) {
	private val titleView: TextView?
	private val descriptionView: TextView?
	private val progressBar: ProgressBar?

	init {
		// The views are looked up as nullable, so a layout missing one of them only skips that
		// view's styling.
		val view = LayoutInflater.from(context).inflate(R.layout.dialog_reward_ad_loading, null)
		titleView = view.findViewById(R.id.title_text_view)
		titleView?.typeface = MainActivity.Fonts.semiboldFont
		descriptionView = view.findViewById(R.id.description_text_view)
		descriptionView?.typeface = MainActivity.Fonts.regularFont
		progressBar = view.findViewById(R.id.progress_bar)
		setView(view)
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.plato_cancel),
			  DialogInterface.OnClickListener { _, _ ->
				  onDialogCancelled()
			  })
	}

	fun showCompleted() {
		getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.plato_ok)
		getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
			dismiss()
		}
		// Undoes the setCancelable(false) from onStart, so the dialog can be cancelled again.
		setCancelable(true)
		progressBar?.visibility = View.GONE
		val context = context
		// The coin count comes from an integer resource and is formatted into the description
		// string.
		val integer = context.resources.getInteger(R.integer.reward_video_free_coins)
		descriptionView?.text = context.getString(R.string.ad_coins_rewarded, integer)
	}

	override fun onStart() {
		super.onStart()
		setCancelable(false)
		val button = getButton(DialogInterface.BUTTON_NEGATIVE)
		button.isEnabled = false
		// The delayed task re-enables the button whether or not showCompleted has run, so if
		// completion comes within five seconds the OK button stays disabled until this task fires.
		App.mainHandler.postDelayed({
			val button = getButton(DialogInterface.BUTTON_NEGATIVE)
			button.isEnabled = true
		}, TimeUnit.SECONDS.toMillis(5))
	}

	companion object {}
}
