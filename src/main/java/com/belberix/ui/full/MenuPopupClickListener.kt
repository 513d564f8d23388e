/*
 * A click builds a menu from the game view's menu buttons and shows it in a PopupWindow over the
 * fragment's hamburger button. It first adds a translucent overlay to the root layout. Tapping the
 * overlay dismisses the popup, and choosing an entry runs that button, dismisses the popup and
 * removes the overlay. Nothing happens when the fragment has no game view.
 */
package com.belberix.ui.full

import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import com.plato.android.R

class MenuPopupClickListener(val fragment: GameFragment, val layout: LinearLayout, val padding: Int, val innerPadding: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val gameView = fragment.gameView
        if (gameView != null) {
            val view = View(fragment.activity)

            // isClosing stays true for 500 ms after the menu opens, and the overlay's click
            // handler reads it to pick how it removes itself.
            fragment.isClosing = true
            Handler().postDelayed({ fragment.isClosing = false }, 500)

            layout.removeAllViews()

            view.setBackgroundResource(R.color.plato_transparent_black_lighter)
            view.setOnClickListener {
                fragment.popupWindow?.dismiss()
                if (!fragment.isClosing) {
                    fragment.rootLayout?.removeView(view)
                } else {
                    // A tap within that window hides the overlay's tint at once but keeps the view
                    // for another 500 ms before removing it.
                    view.background = null
                    Handler().postDelayed({ fragment.rootLayout?.removeView(view) }, 500)
                }
            }

            fragment.rootLayout?.addView(view)

            val buttons = gameView.menuButtons
            gameView.onLostFocus()

            val size = buttons.size
            var index = 0
            for (button in buttons) {
                ++index

                var textView = TextView(fragment.activity)
                textView.setText(button.title)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fragment.resources.getDimensionPixelSize(R.dimen.text_size_header).toFloat())
                textView.setTextColor(MainActivity.Palette.instance.darkTextColor)
                textView.setBackgroundColor(0xFFFFFFFF.toInt())
                textView.setBackgroundResource(R.drawable.plato_list_selector)
                textView.setTypeface(MainActivity.Fonts.instance.regularFont)

                // The first item gets outer padding on top and the last item on the bottom, with
                // inner padding elsewhere; for example, with size 3 the top and bottom values are
                // outer/inner, inner/inner, inner/outer, and a single item gets outer padding on
                // all sides.
                if (index == 1) {
                    textView.setPadding(padding, padding, padding, if (index == size) padding else innerPadding)
                } else if (index == size) {
                    textView.setPadding(padding, innerPadding, padding, padding)
                } else {
                    textView.setPadding(padding, innerPadding, padding, innerPadding)
                }

                textView.setOnClickListener {
                    fragment.gameView?.onMenuButtonClicked(button)
                    fragment.dismissPopup()
                    fragment.rootLayout?.removeView(view)
                }

                layout.addView(textView)
            }

            val scrollView = ScrollView(fragment.context)
            (layout.parent as ScrollView?)?.removeView(layout)
            scrollView.addView(layout)

            fragment.popupWindow = PopupWindow(scrollView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            fragment.popupWindow?.isOutsideTouchable = true
            fragment.popupWindow?.setBackgroundDrawable(ColorDrawable(0xFFFFFFFF.toInt()))

            // A negative y offset equal to the button's height lines the popup's top up with the
            // button's top rather than its bottom; a missing button gives offset 0.
            fragment.popupWindow?.showAsDropDown(fragment.hamburgerButton, 0, -(fragment.hamburgerButton?.height ?: 0))
        }
    }
}
