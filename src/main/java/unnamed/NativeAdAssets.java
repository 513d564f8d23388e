/*
 * Mutable holder for the parts of one ad shown to a user: headline, body, images, icon, rating,
 * advertiser, store, price and call to action, plus flags and views. Fields are public and paired
 * with plain getters and setters that store references as given, with no copies or checks. The
 * non-final hooks for view tracking, click cancelling and media timing do nothing or return 0
 * here, so a subclass can supply them.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

public class NativeAdAssets {
  public String headline;
  public List<NativeAdHelper.Image> images;
  public String body;
  public NativeAdHelper.Image icon;
  public Double starRating;
  public String advertiserName;
  public String storeName;
  public String price;
  public String callToAction;
  public AdChoicesInfo adChoicesInfo;
  /**
   * Starts as an empty Bundle, so getExtras returns a usable Bundle unless the public field is
   * reassigned.
   */
  public Bundle extras = new Bundle();
  /**
   * overrideImpressionRecording has a setter; overrideClickHandling has none, so it changes only
   * by writing the field or in a subclass.
   */
  public boolean overrideImpressionRecording;
  public boolean overrideClickHandling;
  /**
   * mediaView, adChoicesView and mediaContentAspectRatio also have getters only; they start as
   * null, null and 0.0F.
   */
  public View mediaView;
  public boolean hasVideoContent;
  public View adChoicesView;
  public  float mediaContentAspectRatio;
  public Object customObject;

  /**
   * Empty by default and not final, so a subclass can attach tracking to the view.
   */
  public void trackView(View view){}

  public void untrackView(View view){}

  public void trackViews(View view,Map<String, View> clickableAssetViews,Map<String, View> nonClickableAssetViews){throw null;}

  public final Bundle getExtras() {
        return this.extras;
    }

  public final void setHeadline(String headline) {
        this.headline = headline;
    }

  public final String getHeadline() {
        return this.headline;
    }

  /**
   * The list reference is kept as given, so later changes to the caller's list show through
   * getImages.
   */
  public final void setImages(List<NativeAdHelper.Image> images) {
        this.images = images;
    }

  public final NativeAdHelper.Image getIcon() {
        return this.icon;
    }

  public final List<NativeAdHelper.Image> getImages() {
        return this.images;
    }

  public final void setBody(String body) {
        this.body = body;
    }

  public final String getBody() {
        return this.body;
    }

  public final void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

  public final String getAdvertiserName() {
        return this.advertiserName;
    }

  public final void setStoreName(String storeName) {
        this.storeName = storeName;
    }

  public final String getStoreName() {
        return this.storeName;
    }

  public final void setPrice(String price) {
        this.price = price;
    }

  public final String getPrice() {
        return this.price;
    }

  /**
   * A boxed Double, so the rating may be null, which a primitive could not hold.
   */
  public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

  public final Double getStarRating() {
        return this.starRating;
    }

  public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

  public final String getCallToAction() {
        return this.callToAction;
    }

  public final void setAdChoicesInfo(AdChoicesInfo adChoicesInfo) {
        this.adChoicesInfo = adChoicesInfo;
    }

  public final AdChoicesInfo getAdChoicesInfo() {
        return this.adChoicesInfo;
    }

  public final void setOverrideImpressionRecording(boolean override) {
        this.overrideImpressionRecording = override;
    }

  public final boolean isOverrideImpressionRecording() {
        return this.overrideImpressionRecording;
    }

  /**
   * Not final, unlike most getters here, so a subclass can report its own value.
   */
  public boolean isOverrideClickHandling() {
        return this.overrideClickHandling;
    }

  public View getMediaView() {
        return this.mediaView;
    }

  public final void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

  public final boolean hasVideoContent() {
        return this.hasVideoContent;
    }

  public void cancelUnconfirmedClick(){}

  public final View getAdChoicesView() {
        return this.adChoicesView;
    }

  public float getMediaContentAspectRatio() {
        return this.mediaContentAspectRatio;
    }

  /**
   * Returns 0.0F here; a subclass with playable media can override this and getDuration.
   */
  public float getCurrentTime() {
        return 0.0F;
    }

  public float getDuration() {
        return 0.0F;
    }

  public final void setCustomObject(Object object) {
        this.customObject = object;
    }

  public final Object getCustomObject() {
        return this.customObject;
    }

  public final void setIcon(NativeAdHelper.Image icon) {
    this.icon = icon;
  }

  public NativeAdAssets() {
  }
}
