// Stand-in for the Play Store's billing service, which is not here (the app links no billing
// library; BillingManager is its only user). The store knows the prices of the products listed in
// it (none until a test lists one with listForTest, as the Play Console would), and it never takes
// a payment: every purchase flow answers BILLING_UNAVAILABLE. Only a test's own call to payForTest
// makes the next purchase of one item come back paid.
package com.belberix.iap;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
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
    /** The listed products' prices in micros, and their currencies, by store id. */
    private static final Map<String, Long> priceMicros = new HashMap<>();
    private static final Map<String, String> currencies = new HashMap<>();

    private BillingStore() {
    }

    /** For tests only: the next purchase of storeSku comes back paid, with a fresh token. */
    public static synchronized void payForTest(String storeSku) {
        paidForTest.put(storeSku, "standin:" + UUID.randomUUID() + ":" + storeSku);
    }

    /** For tests only: the store lists storeSku at this price (micros, ISO 4217 currency). */
    public static synchronized void listForTest(String storeSku, long micros, String currency) {
        priceMicros.put(storeSku, micros);
        currencies.put(storeSku, currency);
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

    /** The store's price text for an item, e.g. "$0.99", or null when it is not listed. */
    public static synchronized String getFormattedPrice(String storeSku) {
        Long micros = priceMicros.get(storeSku);
        if (micros == null)
            return null;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencies.get(storeSku)));
        return format.format(micros / 1000000.0);
    }

    /** The store's price in micros, or null when it is not listed. */
    public static synchronized Long getPriceAmountMicros(String storeSku) {
        return priceMicros.get(storeSku);
    }
}
