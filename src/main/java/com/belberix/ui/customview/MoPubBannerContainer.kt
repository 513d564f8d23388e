/*
 * Shows a MoPub banner under a thin divider and keeps both hidden until an ad has actually loaded.
 * Callers go through loadBannerIfAllowed. It does nothing while offline, and it hides the whole
 * container when Inventory reports an active item. Otherwise loadAdUnit installs a listener whose
 * onBannerLoaded reveals the ad, divider and optional close button together through
 * setBannerAdVisible. withUpSellButton may add that close button, whose dialog callback calls
 * releaseAds and hides the container. releaseAds detaches the listener, destroys the ad view and
 * drops the button.
 */
package com.belberix.ui.customview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.mopub.mobileads.DefaultBannerAdListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.plato.android.R
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.dialog.AdBlockDialog
import com.belberix.utils.PopupUtils
import java.lang.ref.WeakReference
import unnamed.LogDispatcher

class MoPubBannerContainer : RelativeLayout {

    /**
     * Property initializers run before each constructor body, so the divider and ad view already
     * exist when the constructors configure and add them.
     */
    val divider: View = View(context)
    val adView: MoPubView = MoPubView(context)
    /**
     * Stays null unless withUpSellButton created a button, which is why every use goes through a
     * safe call.
     */
    var adCloseButton: ImageView? = null

    constructor(context: Context) : super(context) {
        divider.setBackgroundResource(R.drawable.plato_line)
        // The generated id lets the ad view's RelativeLayout rule place it BELOW the divider.
        divider.id = View.generateViewId()
        // A width of -1 means MATCH_PARENT; the height comes from the divider dimension.
        addView(divider, -1, resources.getDimensionPixelSize(R.dimen.divider_height))
        adView.adSize = MoPubView.MoPubAdSize.MATCH_VIEW
        val mOBannerAdLayoutParams = RelativeLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.mo_pub_banner_ad_height))
        mOBannerAdLayoutParams.addRule(RelativeLayout.BELOW, divider.id)
        addView(adView, mOBannerAdLayoutParams)
        // Starts GONE so the container takes no space until onBannerLoaded fires.
        setBannerAdVisible(false)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        divider.setBackgroundResource(R.drawable.plato_line)
        divider.id = View.generateViewId()
        addView(divider, -1, resources.getDimensionPixelSize(R.dimen.divider_height))
        adView.adSize = MoPubView.MoPubAdSize.MATCH_VIEW
        val mOBannerAdLayoutParams = RelativeLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.mo_pub_banner_ad_height))
        mOBannerAdLayoutParams.addRule(RelativeLayout.BELOW, divider.id)
        addView(adView, mOBannerAdLayoutParams)
        setBannerAdVisible(false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        divider.setBackgroundResource(R.drawable.plato_line)
        divider.id = View.generateViewId()
        addView(divider, -1, resources.getDimensionPixelSize(R.dimen.divider_height))
        adView.adSize = MoPubView.MoPubAdSize.MATCH_VIEW
        val mOBannerAdLayoutParams = RelativeLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.mo_pub_banner_ad_height))
        mOBannerAdLayoutParams.addRule(RelativeLayout.BELOW, divider.id)
        addView(adView, mOBannerAdLayoutParams)
        setBannerAdVisible(false)
    }

    private fun setBannerAdVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        adView.visibility = visibility
        divider.visibility = visibility
        // A close button, if present, shares the ad's visibility, so it appears only alongside a
        // loaded banner.
        adCloseButton?.visibility = visibility
    }

    fun loadBannerIfAllowed(adUnitId: Int) {
        // When offline this returns without touching visibility, so the ad stays hidden from
        // construction.
        if (!NetworkUtils.isNetworkAvailable()) {
            return
        }

        // An active item hides the entire container, not only the ad, and no request is made.
        if (Inventory.hasActiveItem()) {
            this.visibility = View.GONE
            return
        }
        loadAdUnit(adUnitId)
    }

    fun loadAdUnit(adUnitId: Int) {
        // The argument is a string resource id, and the unit id is read from it.
        adView.adUnitId = resources.getString(adUnitId)
        adView.bannerAdListener = object : DefaultBannerAdListener() {
            override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                // NO_CONNECTION and NO_FILL are ignored silently while other errors are logged;
                // the banner stays hidden in every failure case because only onBannerLoaded shows
                // it.
                when (errorCode) {
                    MoPubErrorCode.NO_CONNECTION,
                    MoPubErrorCode.NO_FILL -> return
                    else -> {
                        LogDispatcher.logWarning("Failed to load banner ad. $errorCode", "error")
                    }
                }
            }

            override fun onBannerLoaded(banner: MoPubView) {
                setBannerAdVisible(true)
            }
        }
        adView.loadAd(MoPubView.MoPubAdSize.HEIGHT_50)
    }

    fun releaseAds() {
        // The listener is cleared before destroy so a late callback cannot make the destroyed view
        // visible.
        adView.bannerAdListener = null
        adView.destroy()
        adCloseButton?.setOnClickListener(null)
        adCloseButton = null
    }

    fun withUpSellButton(activity: Activity) {
        // When ad blocking is not available, no button is created and adCloseButton stays null.
        if (!AdBlockDialog.isAdBlockAvailable()) {
            return
        }
        // A weak reference keeps the click listener from holding the activity alive.
        val activityWeakReference = WeakReference(activity)
        adCloseButton = ImageView(context)
        adCloseButton?.setImageResource(R.drawable.plato_ad_close)
        adCloseButton?.scaleType = ImageView.ScaleType.FIT_START
        val padding = resources.getDimensionPixelOffset(R.dimen.element_padding_default)
        adCloseButton?.setPadding(padding, 0, padding, padding)
        // The button starts GONE and is only revealed by setBannerAdVisible(true) once an ad
        // loads.
        adCloseButton?.visibility = View.GONE
        adCloseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activityWeakReference.get()?.let {
                    PopupUtils.showAdBlockDialog(it, {
                        // This callback releases the ad and then hides the whole container.
                        releaseAds()
                        visibility = View.GONE
                    })
                }
            }

        })
        val size = resources.getDimensionPixelSize(R.dimen.mo_pub_banner_ad_close_size)
        // The button is added with no layout rules, so RelativeLayout puts it at the top start
        // corner, over the divider and ad.
        addView(adCloseButton, size, size)
    }

}
