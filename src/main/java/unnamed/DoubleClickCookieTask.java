/*
 * Callable that gets a CookieManager for the stored Context through WebSupport and returns the
 * cookie string kept for one hard-coded domain.
 */
package unnamed;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.concurrent.Callable;

public final class DoubleClickCookieTask implements Callable {
    public final Context context;

    @Override
    public final Object call() {
        Context context = this.context;
        CookieManager cookieManager = WebSupport.getInstance().getCookieManager(context);
        // Without a CookieManager the result is an empty string rather than an exception.
        return cookieManager != null ? cookieManager.getCookie("googleads.g.doubleclick.net") : "";
    }

    public DoubleClickCookieTask(Context context) {
        this.context = context;
    }
}
