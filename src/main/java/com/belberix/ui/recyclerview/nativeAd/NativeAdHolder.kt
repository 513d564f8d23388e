/*
 * Shows a MoPub native ad as a RecyclerView row. The holder inflates a container layout. bindAd
 * asks an AdapterHelper for the ad's view, and applyStyle sets fonts and size changes and puts
 * that view into the container. adView and adClass carry state between bindings, so a recycled row
 * can hand its old view back to the helper when the new ad uses the same renderer class. The style
 * only takes effect when the renderer class changes, because applyStyle runs only then.
 */
package com.belberix.ui.recyclerview.nativeAd

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mopub.nativeads.AdapterHelper
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.ViewBinder
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class NativeAdHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(inflateAdView(parent))
{
    enum class STYLE { DEFAULT, SMALL, FRIEND_LIST }

    /**
     * The inflated layout must contain native_ad_container; the property type is non-null, so a
     * missing id fails when the holder is built.
     */
    val adContainer: ViewGroup = itemView.findViewById(R.id.native_ad_container)
    /**
     * Last view returned by the helper, paired with adClass, the renderer class that produced it;
     * both stay null until the first bind with a non-null ad.
     */
    var adView: View? = null
    var adClass: Class<*>? = null

    fun bindAd(ad: NativeAd?, style: STYLE = STYLE.DEFAULT) {
        if (ad == null) return

        val context = itemView.context
        val adapterHelper = createAdapterHelper(context)
        val rendererClass: Class<*> = ad.moPubAdRenderer.javaClass
        // On the first bind adClass is null, so this is false and the container gets cleared and
        // styled.
        val sameClass: Boolean = adClass == rendererClass

        // The previous view is only reused while the renderer stays the same
        val convertView = if (sameClass) adView else null
        adView = adapterHelper.getAdView(convertView, null, ad, ViewBinder.Builder(0).build())
        adClass = rendererClass

        // With the same renderer the view is left in the container untouched, so a different style
        // argument has no effect on this bind.
        if (!sameClass) {
            adContainer.removeAllViews()
            applyStyle(style)
        }
    }

    /**
     * Must run after the container is emptied: it ends by adding adView, and a view that already
     * has a parent cannot be added again.
     */
    fun applyStyle(style: STYLE) {
        val titleView: TextView? = adView?.findViewById(R.id.ad_title_text_view)
        titleView?.typeface = MainActivity.Fonts.instance.semiboldFont
        val descriptionView: TextView? = adView?.findViewById(R.id.ad_description_text_view)
        descriptionView?.typeface = MainActivity.Fonts.instance.regularFont
        val callToActionView: TextView? = adView?.findViewById(R.id.ad_badge_view)
        callToActionView?.typeface = MainActivity.Fonts.instance.semiboldFont

        when (style) {
            STYLE.DEFAULT -> Unit
            STYLE.SMALL -> {
                val resources = itemView.resources
                val elementPadding = resources.getDimensionPixelSize(R.dimen.element_padding_default)

                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_header).toFloat())
                (titleView?.layoutParams as ViewGroup.MarginLayoutParams?)?.topMargin = elementPadding
                // Setting the params back makes the view request a new layout, so the changed top
                // margin is used.
                titleView?.layoutParams = titleView?.layoutParams

                // SMALL uses the extra-small description size; FRIEND_LIST below differs only in
                // using the small size and in sizing the icon.
                descriptionView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_extra_small).toFloat())

                // Only the bottom padding changes; the other three sides keep their current
                // values, or 0 if adView is null.
                adView?.setPadding(adView?.paddingLeft ?: 0, adView?.paddingTop ?: 0, adView?.paddingRight ?: 0, elementPadding)

                val adIconImageView: View? = adView?.findViewById(R.id.ad_icon_image_view)
                val adIconImageViewLayoutParams = adIconImageView?.layoutParams as ViewGroup.MarginLayoutParams?
                adIconImageViewLayoutParams?.marginStart = elementPadding
                adIconImageViewLayoutParams?.marginEnd = elementPadding
                adIconImageView?.layoutParams = adIconImageViewLayoutParams
            }
            STYLE.FRIEND_LIST -> {
                val resources = itemView.resources
                val elementPadding = resources.getDimensionPixelSize(R.dimen.element_padding_default)

                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_header).toFloat())
                (titleView?.layoutParams as ViewGroup.MarginLayoutParams?)?.topMargin = elementPadding
                titleView?.layoutParams = titleView?.layoutParams

                descriptionView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_small).toFloat())

                adView?.setPadding(adView?.paddingLeft ?: 0, adView?.paddingTop ?: 0, adView?.paddingRight ?: 0, elementPadding)

                val adIconImageView: View? = adView?.findViewById(R.id.ad_icon_image_view)
                val adIconImageViewLayoutParams = adIconImageView?.layoutParams as ViewGroup.MarginLayoutParams?
                adIconImageViewLayoutParams?.marginStart = elementPadding
                adIconImageViewLayoutParams?.marginEnd = elementPadding
                // The icon becomes a square with both sides set to item_friend_picture_size.
                adIconImageViewLayoutParams?.width = resources.getDimensionPixelSize(R.dimen.item_friend_picture_size)
                adIconImageViewLayoutParams?.height = resources.getDimensionPixelSize(R.dimen.item_friend_picture_size)
                adIconImageView?.layoutParams = adIconImageViewLayoutParams
            }
        }

        adContainer.addView(adView)
    }

    fun createAdapterHelper(context: Context): AdapterHelper {
        // A new helper is built on every bindAd call.
        return AdapterHelper(context, 0, 3)
    }

    companion object {
        fun inflateAdView(parent: ViewGroup): View {
            // attachToRoot is false because RecyclerView adds item views to the parent itself.
            return LayoutInflater.from(parent.context).inflate(R.layout.native_ad_container, parent, false)
        }
    }
}
