// Stand-in for MoPub's banner view: it stays empty; each load answers the listener with NO_FILL on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize { MATCH_VIEW, HEIGHT_50 }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MoPubAdSize adSize = MoPubAdSize.MATCH_VIEW;
    private String adUnitId;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubAdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public BannerAdListener getBannerAdListener() {
        return bannerAdListener;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    /**
     * Unlike the SDK, no request is made: each load ends in onBannerFailed with NO_FILL, posted to
     * the main thread, and destroy drops a failure not yet delivered.
     */
    public void loadAd(MoPubAdSize size) {
        adSize = size;
        handler.post(new Runnable() {
            @Override
            public void run() {
                BannerAdListener listener = bannerAdListener;
                if (listener != null) listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
