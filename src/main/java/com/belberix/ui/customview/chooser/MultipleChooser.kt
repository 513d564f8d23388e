/*
 * Shows a bottom popup with a games page and a shop page in a pager, and lets later calls reach
 * into the current popup. show builds the content, lets the caller fill the games list, stores the
 * new PopupWindow on the shared PopupUtils instance and displays it. selectPage, forwardShopEvent
 * and applyGamesList look their views up in that stored window's content, so they do nothing while
 * no popup is stored. With the keyboard closed, show lifts the anchor views by the popup height,
 * and dismissing the popup resets their bottom margins to zero.
 */
package com.belberix.ui.customview.chooser

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.viewpager.widget.ViewPager
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.ui.customview.iap.ShopView
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import unnamed.ChooserPagerAdapter

object MultipleChooser {

    /**
     * Ordinals serve as pager indexes, GAMES as item 0 and SHOP as item 1, so reordering the
     * constants changes which page opens.
     */
    enum class Page {
        GAMES, SHOP
    }

    fun show(
            activity: Activity,
            page: Page,
            shopPageLastViewedAt: Int,
            anchorViews: List<View>,
            popupContainer: ViewGroup,
            sendTo: Individual? = null,
            setGameList: (LinearLayout) -> Unit
    ) {

        // So we only have 1 window at a time
        PopupUtils.instance.dismissPopupWindow()

        val container = activity.layoutInflater.inflate(R.layout.chat_bar_multiple_chooser,
                popupContainer,
                false) as ViewGroup

        // Finding the layout for the games list
        val gamesList = findGamesList(container as View)

        gamesList?.let {
            setGameList(gamesList)
        }


        // Setting up the shop page for the given recipient
        val shopView = findShopView(container)
        shopView?.setCallbacks(activity) {}

        // The non-null cast throws unless the inflated layout contains chooser_pager.
        val chooserPager = findPager(container) as ViewPager
        val customPagerAdapter = ChooserPagerAdapter(container)
        chooserPager.adapter = customPagerAdapter
        chooserPager.currentItem = page.ordinal

        val defaultKeyboardHeight = activity.resources.getDimensionPixelSize(R.dimen.chat_bar_default_height)
        // An open keyboard gives shopPageLastViewedAt pixels. A closed one gives the default
        // dimension, which is the same value later added as the anchors' bottom margin.
        var newPopupHeight = if (Util.isKeyboardOpen(activity)) shopPageLastViewedAt else defaultKeyboardHeight

        PopupUtils.instance.popupWindow = PopupWindow(container as View, ViewGroup.LayoutParams.MATCH_PARENT, newPopupHeight, false)
        PopupUtils.instance.popupWindow?.setOnDismissListener {
            anchorViews.forEach {
                Util.setBottomMargin(it, 0)
            }
        }

        PopupUtils.instance.showPopupAtBottom(popupContainer)

        if (!Util.isKeyboardOpen(activity)) {
            anchorViews.forEach {
                Util.setBottomMargin(it, defaultKeyboardHeight)
            }

        }
    }

    private fun findShopView(from: View?): ShopView? {
        return from?.findViewById(R.id.chooser_shop_view)
    }

    private fun findPager(from: View?): ViewPager? {
        return from?.findViewById(R.id.chooser_pager)
    }

    fun selectPage(page: Page) {
        findPager(currentContent())?.let {
            it.currentItem = page.ordinal
        }
    }

    fun forwardShopEvent(event: EventObservable.Event, onEffectsOfCurrentUserUpdated: () -> Unit) {
        findShopView(currentContent())?.let {
            ShopView.handleEvent(it, event, onEffectsOfCurrentUserUpdated)
        }
    }

    fun applyGamesList(block: (LinearLayout) -> Unit) {
        findGamesList(currentContent())?.let {
            block(it)
        }
    }

    private fun findGamesList(from: View?) = from?.findViewById<LinearLayout>(R.id.plato_container_chooser_games_list)

    /**
     * This is null when no popup is stored, which makes every finder above return null.
     */
    private fun currentContent() = PopupUtils.instance.popupWindow?.contentView

}
