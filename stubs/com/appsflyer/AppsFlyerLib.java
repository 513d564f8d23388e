// Stand-in for the AppsFlyer attribution SDK: no tracking here, every call does nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** The app passes no conversion listener (null). */
    public AppsFlyerLib init(String devKey, Object conversionDataListener) {
        return this;
    }

    public void startTracking(Application application) {
    }

    public void setCustomerUserId(String id) {
    }

    public void trackEvent(Context context, String eventName, Map<String, ?> eventValues) {
    }
}
