/*
 * Countdown timer whose ticks call a refresh callback that it holds only weakly, so the timer
 * never keeps the callback alive.
 */
package unnamed;

import com.chartboost.sdk.Libraries.CBLogging;

import java.lang.ref.WeakReference;

public class BannerRefreshTimer extends CountdownTimer {
    public WeakReference<RefreshCallback> callbackRef;

    public BannerRefreshTimer(WeakReference<RefreshCallback> callbackRef, double intervalInSeconds) {
        super(intervalInSeconds);
        this.callbackRef = callbackRef;
    }

    @Override
    public void onTick() {
        // The reference is null after dispose, so later ticks do nothing.
        if (this.callbackRef != null) {
            RefreshCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onRefresh();
            } else {
                // The referent was cleared or garbage collected, so the tick is skipped and only
                // logged.
                CBLogging.a("BannerRefreshTimer", "Refresh callback is disposed");
            }
        }
    }

    @Override
    public void dispose() {
        if (this.callbackRef != null) {
            // The reference is cleared before the parent's dispose runs.
            this.callbackRef.clear();
            this.callbackRef = null;
        }
        super.dispose();
    }
}
