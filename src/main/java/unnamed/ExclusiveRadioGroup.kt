/*
 * Enforces a single selection across RadioButtons nested inside child layouts of this RadioGroup,
 * and styles the selected button differently from the others. When a child ViewGroup is added, its
 * buttons are collected depth-first. Each one gets an id if it lacks one, becomes the selection if
 * it is already checked, and gets a listener that restyles it and routes its check through the
 * group. Removing a child ViewGroup detaches those listeners. check() carries a flag that makes
 * nested calls during an in-progress check return without effect.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belberix.ui.full.MainActivity

class ExclusiveRadioGroup(context: Context): RadioGroup(context) {

    private var isUpdatingChecks = false

    init {
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                // Only direct ViewGroup children of this group are scanned; a RadioButton added
                // directly as a child is not handled by this listener.
                if (parent == this@ExclusiveRadioGroup && child is ViewGroup) {
                    val radioButtons: ArrayList<RadioButton> =
                        getRadioButtons(child as ViewGroup)
                    var id: Int
                    for (radioButton in radioButtons) {
                        id = radioButton.id
                        // check() selects by id, so a button without one gets a generated unique
                        // id first.
                        if (id == View.NO_ID) {
                            id = View.generateViewId()
                            radioButton.id = id
                        }
                        // If several added buttons are already checked, each call replaces the
                        // previous selection, so the last one in traversal order ends up selected.
                        if (radioButton.isChecked) {
                            check(id)
                        }
                        radioButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                                if (isChecked) {
                                    radioButton.setTextColor(MainActivity.Palette.darkBlueColor)
                                    radioButton.setTypeface(MainActivity.Fonts.boldFont)
                                    // The listener is detached while the group toggles states, so
                                    // this callback does not run again for this button; it is
                                    // reattached afterwards.
                                    radioButton.setOnCheckedChangeListener(null)
                                    // The group unchecks the previously selected button here, and
                                    // that button's own listener takes the else branch and
                                    // restyles it as off.
                                    check(buttonView.id)
                                    radioButton.setOnCheckedChangeListener(this)
                                } else {
                                    radioButton.setTextColor(MainActivity.Palette.offColor);
                                    radioButton.setTypeface(MainActivity.Fonts.regularFont);
                                }
                            }
                        })
                    }
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (parent == this@ExclusiveRadioGroup && child is ViewGroup) {
                    val radioButtons: ArrayList<RadioButton> =
                        getRadioButtons(child as ViewGroup)
                    for (radioButton in radioButtons) {
                        // Removed buttons lose their listeners, so they no longer change this
                        // group's selection.
                        radioButton.setOnCheckedChangeListener(null);
                    }
                }
            }
        })
    }

    // Guards against re-entrant calls triggered by the checked-change listeners
    override fun check(id: Int) {
        if (isUpdatingChecks) {
            return
        }
        isUpdatingChecks = true
        super.check(id)
        isUpdatingChecks = false
    }

    /**
     * A null container yields an empty list.
     */
    private fun getRadioButtons(container: ViewGroup?): ArrayList<RadioButton> {
        if (container == null) {
            return ArrayList<RadioButton>()
        }
        val result = ArrayList<RadioButton>()
        collectRadioButtons(container, result)
        return result
    }

    /**
     * Walks the children in order and recurses into nested ViewGroups, so buttons at any depth are
     * appended in depth-first order.
     */
    private fun collectRadioButtons(container: ViewGroup, result: ArrayList<RadioButton>) {
        val count = container.childCount
        for (i in 0 until count) {
            val child = container.getChildAt(i)
            if (child is RadioButton) {
                result.add(child)
            } else if (child is ViewGroup) {
                collectRadioButtons(child, result)
            }
        }
    }
}
