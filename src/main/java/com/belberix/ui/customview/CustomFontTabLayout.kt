/*
 * Extends TabLayout so that every added tab's title uses the app's bold font, and lets callers
 * change a tab's title later. Both paths go through applyFontToTab, which reaches into the tab
 * strip's child views to find the title TextView.
 */
package com.belberix.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.belberix.ui.full.MainActivity

class CustomFontTabLayout : TabLayout {
    
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    
    override fun addTab(tab: Tab, setSelected: Boolean) {
        super.addTab(tab, setSelected)
        // The tab's position is only valid after super.addTab has inserted it, so the font is
        // applied afterwards.
        applyFontToTab(tab.position) {
            it.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    fun setTabTitle(position: Int, title: String) {
        applyFontToTab(position) {
            it.text = title
        }
    }

    fun applyFontToTab(position: Int, action: (TextView) -> Unit) {
        // Applies the action to the first TextView of the tab at the given position
        val tabStrip = getChildAt(0) as ViewGroup
        // An out-of-range position does nothing, so setTabTitle on a missing tab is silently
        // ignored.
        if (position < tabStrip.childCount) {
            val tabsLayout = tabStrip.getChildAt(position) as ViewGroup
            for (i in 0 until tabsLayout.childCount) {
                (tabsLayout.getChildAt(i) as? TextView)?.let {
                    action(it)
                    return
                }
            }
        }
    }
}
