package com.belberix.ads

import android.content.Context
import androidx.annotation.StringRes
import com.belberix.iap.Inventory
import com.mopub.nativeads.NativeAd

/**
 * Places native ads in a list: ad i goes to list position startPosition + i * (frequency + 1), in
 * the list that already holds the ads before it, so frequency rows stand between two ads. An ad
 * is placed only before a row. Ads are looked up by index, and onAdLoaded is told the index of an
 * ad that arrives. The MoPub stand-in serves no native ads, so none arrives: getAd finds nothing,
 * the ad rows stay empty and onAdLoaded is never called.
 */
class NativeAdsLoader(context: Context,
                      @StringRes adUnitRes: Int,
                      private val startPosition: Int,
                      private val frequency: Int,
                      private val onAdLoaded: (Int) -> Unit) {

    val adUnitId: String = context.getString(adUnitRes)

    /** How many ads a list of itemCount rows gets. */
    fun getAdCount(itemCount: Int): Int {
        if (itemCount <= startPosition) return 0
        return (itemCount - startPosition - 1) / frequency + 1
    }

    /** The list position of ad adIndex, counting the ads placed before it. */
    fun getAdPosition(adIndex: Int): Int = startPosition + adIndex * (frequency + 1)

    /** The ad for adIndex once it has loaded; no ad loads here. */
    fun getAd(adIndex: Int): NativeAd? = null

    companion object {
        /** Users with an active shop item see no ads, as with the banners. */
        fun isAdsDisabled(): Boolean = Inventory.hasActiveItem()

        /** Requests one ad of the unit; onLoaded gets it when it loads, which never happens here. */
        fun loadNativeAd(context: Context, @StringRes adUnitRes: Int, onLoaded: (NativeAd) -> Unit) {
        }
    }
}
