/*
 * Shows the main shop screen with a header and a ShopView, and plays reward ads when the user asks
 * to watch one. onCreateView inflates the layout, sets the header, creates an ads loader bound to
 * the activity and wires the ShopView callbacks. The events that ShopView observes, together with
 * the base subscriptions, are forwarded to ShopView.handleEvent while the view exists.
 * onDestroyView destroys the loader and clears both references, and the next onCreateView
 * recreates them.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ads.RewardAdsLoader
import com.belberix.event.EventObservable.Event
import com.belberix.event.EventObservable.EventPayload
import com.belberix.ui.customview.iap.ShopView
import java.lang.ref.WeakReference
import unnamed.MoPubConsent

class ShopFragment : BaseFragment()
{
    private var shopView: ShopView? = null

    private var adsLoader: RewardAdsLoader? = null

    /**
     * Combines the events ShopView needs with those the base class subscribes to.
     */
    private val observedEvents = mutableListOf<Event>()
            .apply {
                addAll(ShopView.observedEvents)
                addAll(super.subscribedEvents)
            }

    companion object
    {
        val TAG = ShopFragment::class.java.simpleName
    }

    override val subscribedEvents: List<Event>
        get()
        {
            return observedEvents
        }

    override fun getClickableView(): View?
    {
        return view?.findViewById(R.id.header_profile_icon_click_area)
    }

    override fun getAvatarView(): SimpleDraweeView?
    {
        return view?.findViewById(R.id.plato_image_profile)
    }

    private fun setupShopView(view: View)
    {
        val shopView: ShopView? = view.findViewById(R.id.shop_view)
        this.shopView = shopView
        // If the consent dialog opens, that tap shows no ad. The ad plays only when
        // showConsentDialogIfReady returns false.
        shopView?.setCallbacks(activity = activity,
                              selectedWatchAdVideo = {
                                  val isConsentDialogShowing = MoPubConsent.instance.showConsentDialogIfReady()
                                  if(!isConsentDialogShowing)
                                  {
                                      adsLoader?.showAd()
                                  }

                              })
    }


    override fun onDestroyView()
    {
        super.onDestroyView()
        shopView = null

        // The loader is destroyed together with the view and created again in the next
        // onCreateView.
        adsLoader?.destroy()
        adsLoader = null
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val thisView: View = inflater.inflate(R.layout.plato_fragment_shop, parent, false)

        with(thisView.findViewById<TextView>(R.id.plato_header_title)) {
            text = thisView.context.getText(R.string.shop_fragment_title)
            typeface = MainActivity.Fonts.instance.semiboldFont
        }

        activity?.let {

            // The weak reference lets the activity be collected even while the loader holds it.
            // The loader is created only when an activity is attached.
            adsLoader = RewardAdsLoader(context = WeakReference(it))
        }

        setupShopView(thisView)

        return thisView
    }


    override fun onEvent(eventType: Event, a: EventPayload?)
    {
        super.onEvent(eventType, a)

        // A local copy allows the smart cast. Events that arrive after onDestroyView are ignored,
        // because shopView is null by then.
        val shopView = shopView
        if(shopView!=null)
        {
            ShopView.handleEvent(shopView = shopView, eventType = eventType, onEffectsOfCurrentUserUpdated = {})
        }

    }
}
