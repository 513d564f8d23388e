/*
 * Builds a dialog with one radio group per game setting and preselects each group from the saved
 * choice or the setting's default. When the user starts the game, it saves the chosen indices as
 * JSON and passes them to the callback. buildView lays out each group in rows sized by
 * countRowItems, using styleRadioButton and addGroupTitle for styling. Each button's id is its
 * choice index, so group.check and checkedRadioButtonId translate directly between views and saved
 * values. The start handler relies on container's children being exactly the groups, in settings
 * order.
 */
package unnamed

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.plato.android.R
import com.belberix.LocalData
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

import org.json.JSONObject

class GameSettingsDialog(activity: Activity,
                         oldGameType: GameType,
                         onGameSettingsSet: (settings: JSONObject) -> Unit)
    : BaseDialog(activity) {
    val paddingDefault = activity.resources.getDimensionPixelSize(R.dimen.element_padding_default)
    val paddingLarge = activity.resources.getDimensionPixelSize(R.dimen.element_padding_large)

    init {
        setView(buildView(oldGameType, onGameSettingsSet))
    }

    fun buildView(gameType: GameType, onSettingsSet: (settings: JSONObject) -> Unit): View {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_game_settings, null)
        val container = view.findViewById<LinearLayout>(R.id.plato_container_popup_content)
        // Missing or empty saved settings become an empty object, so every lookup below falls back
        // to the default. Malformed saved JSON makes readSettings throw.
        val previousPsessionSettings = readSettings(gameType.id) ?: JSONObject()
        for (setting in gameType.localeData.settings) {
            val buttons = Array(setting.choices.size, { RadioButton(context) })
            val buttonsPerRow = countRowItems(setting, setting.choices.size)  // Buttons per row to calculate max buttons per row
            // One row more than the number of full rows is allocated. Example: 5 choices at 2 per
            // row give 3 layouts, with rows starting at indices 0, 2 and 4.
            val layouts = Array(setting.choices.size / buttonsPerRow + 1, { LinearLayout(context) })
            val group = ExclusiveRadioGroup(context)
            configureGroup(group)
            var paddingStart = paddingDefault
            var currentRowNumber = -1
            for (buttonIndex in 0..buttons.size - 1) {
                if (buttonIndex == 0) // Adding TitleView
                    addGroupTitle(group, setting.description)
                // A button whose index is a multiple of buttonsPerRow starts a new row and gets
                // the larger padding.
                if (buttonIndex % buttonsPerRow == 0) {
                    currentRowNumber++
                    layouts[currentRowNumber].layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    paddingStart = paddingLarge
                } else
                    paddingStart = paddingDefault

                styleRadioButton(buttons[buttonIndex], setting.choices[buttonIndex].createTltl, paddingStart, buttonIndex)
                layouts[currentRowNumber].addView(buttons[buttonIndex])
            }
            // Only the rows actually used are added. When the choices divide evenly, the extra
            // layout stays out of the group.
            for (j in 0..currentRowNumber) {
                group.addView(layouts[j])
            }
            // optString returns an empty string for a missing key, which toIntOrNull turns into
            // null. A saved index outside 0 until choices.size is ignored in favour of
            // defaultChoice.
            val savedChoice = previousPsessionSettings.optString(setting.id).toIntOrNull()
            val defaultSelected = if (savedChoice != null && 0 <= savedChoice && setting.choices.size > savedChoice)
                savedChoice
            else
                setting.defaultChoice
            // Checking by index works because styleRadioButton set each button's id to its index.
            group.check(defaultSelected)
            container.addView(group)
        }

        view.findViewById<View>(R.id.start_game_text_view).setOnClickListener {
            dismiss()
            // Record settings.
            val output = JSONObject()
            var i = 0
            for (setting in gameType.localeData.settings) {
                // Child i is taken to be the group for the i-th setting, so any other view added
                // to container would make this cast fail.
                val rg = container.getChildAt(i++) as RadioGroup
                // checkedRadioButtonId holds the chosen index, or -1 if nothing is checked.
                JsonUtil.put(output, setting.id, rg.checkedRadioButtonId)
            }
            // Settings are saved only when the new JSON text differs from the loaded text,
            // compared as strings.
            if (output.toString() != previousPsessionSettings.toString()) { // Different
                LocalData.savePsessionSetting(gameType.id, output.toString())
            }
            onSettingsSet(output)
        }
        return view
    }

    fun configureGroup(group: ExclusiveRadioGroup) {
        group.orientation = LinearLayout.VERTICAL
        group.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun styleRadioButton(button: RadioButton, text: String, paddingStart: Int, radioId: Int) {
        button.id = radioId
        // In left-to-right layouts the given padding goes on the right and paddingDefault on the
        // left. In right-to-left layouts the two sides swap. The bottom is always paddingLarge.
        button.setPadding(if (!Util.isLeftToRightLayout()) paddingStart else paddingDefault,
                paddingDefault,
                if (!Util.isLeftToRightLayout()) paddingDefault else paddingStart,
                paddingLarge)
        // A transparent button drawable hides the radio circle and leaves only the text.
        button.setButtonDrawable(android.R.color.transparent)
        button.background = null
        button.text = text
        button.isAllCaps = true
        button.setTextColor(MainActivity.Palette.instance.offColor)
        button.typeface = MainActivity.Fonts.instance.regularFont
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun addGroupTitle(group: ExclusiveRadioGroup, title: String) {
        group.addView(Util.createDivider(context))
        val view = TextView(context)
        view.text = title
        view.setTextColor(MainActivity.Palette.instance.darkTextColor)
        view.typeface = MainActivity.Fonts.instance.regularFont
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        // The title gets paddingLarge on the right in left-to-right layouts and on the left
        // otherwise.
        view.setPadding(if (!Util.isLeftToRightLayout()) paddingLarge else 0,
                paddingLarge,
                if (!Util.isLeftToRightLayout()) 0 else paddingLarge, 0)
        group.addView(view)
    }

    /**
     * Each choice costs its label length plus 3. Counting stops at the choice that pushes the
     * total past 27, and that choice is included. Example: 8-character labels give totals of 11,
     * 22, then 33, so 3 per row. If the total never passes 27, the result is length.
     */
    fun countRowItems(setting: GroupSetting, length: Int): Int {
        val maxLineLength = 27
        var returnValue = 0
        var currentSize = 0
        for (k in 0..length - 1) {
            currentSize += setting.choices[k].createTltl.length + 3
            returnValue++
            if (currentSize > maxLineLength) {

                return returnValue
            }
        }
        return returnValue
    }

    companion object {
        fun readSettings(gameId: String): JSONObject? {
            val s = LocalData.getPsessionSetting(gameId)
            // isNullOrEmpty treats both a missing and an empty saved value as no settings.
            return if (s.isNullOrEmpty()) {
                null
            } else {
                JSONObject(s)
            }
        }
    }
}
