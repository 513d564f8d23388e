// Stand-in for the Play Store's billing service, which is not here (the app links no billing
// library; BillingManager is its only user). The store has no product details, so it knows no
// prices, and it never takes a payment: every purchase flow answers BILLING_UNAVAILABLE. Only a
// test's own call to payForTest makes the next purchase of one item come back paid.
package com.belberix.iap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {

    /** Play Billing's response codes. */
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int SERVICE_DISCONNECTED = -1;

    public interface PurchaseListener {
        void onPurchased(String storeSku, String purchaseToken);

        void onFailed(int responseCode);
    }

    private static final Map<String, String> paidForTest = new HashMap<>();

    private BillingStore() {
    }

    /** For tests only: the next purchase of storeSku comes back paid, with a fresh token. */
    public static synchronized void payForTest(String storeSku) {
        paidForTest.put(storeSku, "standin:" + UUID.randomUUID() + ":" + storeSku);
    }

    public static void launchPurchase(String storeSku, PurchaseListener listener) {
        String token;
        synchronized (BillingStore.class) {
            token = paidForTest.remove(storeSku);
        }
        if (token != null) {
            listener.onPurchased(storeSku, token);
        } else {
            listener.onFailed(BILLING_UNAVAILABLE);
        }
    }

    /** The store's price text for an item, e.g. "$0.99": none known here. */
    public static String getFormattedPrice(String storeSku) {
        return null;
    }

    /** The store's price in micros: none known here. */
    public static Long getPriceAmountMicros(String storeSku) {
        return null;
    }
}
