/*
 * A settings row holding a switch whose state is stored under prefKey in PrefsHelper's
 * preferences. The initial state comes from the stored value or defaultValue. Each change recolors
 * the thumb, saves the new value with apply, then notifies the optional listener. Tapping anywhere
 * on the row toggles the switch through that same path.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.belberix.ui.full.MainActivity

class ThemedSwitch(context: Context, prefKey: String, defaultValue: Boolean) : SettingsRow(context) {

    private val switchCompat: SwitchCompat
    private var listener: ThemedSwitch.OnCheckedListener? = null

    init {
        switchCompat = SwitchCompat(context)
        addPaddedView(switchCompat)

        // Set before the change listener is attached, so the initial state is neither saved nor
        // reported.
        val checked = getPrefs(context).getBoolean(prefKey, defaultValue)
        switchCompat.isChecked = checked
        setThumbColor(checked)

        switchCompat.setOnCheckedChangeListener { buttonView, isChecked ->
            setThumbColor(isChecked)

            val prefs = getPrefs(context)
            val editor = prefs.edit()
            editor.putBoolean(prefKey, isChecked)
            editor.apply()

            listener?.onCheckedChanged(buttonView, isChecked)
        }

        setOnClickListener { switchCompat.isChecked = !switchCompat.isChecked }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return PrefsHelper.instance.getPrefs(context)
    }

    private fun setThumbColor(isChecked: Boolean) {
        // Checked uses the palette's dark blue; unchecked uses a fixed light grey.
        val thumbColor = if (isChecked) MainActivity.Palette.instance.darkBlueColor else Color.rgb(236, 236, 236)
        val thumbDrawable = switchCompat.thumbDrawable
        UiUtils.tintDrawable(thumbDrawable, thumbColor)
    }

    /**
     * Holds one listener at a time; passing null removes it.
     */
    fun setOnCheckedChangeListener(listener: ThemedSwitch.OnCheckedListener?) {
        this.listener = listener
    }

    interface OnCheckedListener {
        fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
    }
}
