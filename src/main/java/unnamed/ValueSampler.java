/*
 * Keeps one randomly sampled string per time window in SharedPreferences, under key:start,
 * key:count and key:value. offerSample counts each offer and keeps one of them at random. Once
 * enough time has passed, drainSample returns the kept value and the count and starts a new
 * window.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Pair;

public final class ValueSampler {
    public final String countKey;
    public final PrefsOwner store;
    public final String startKey;
    public final String valueKey;
    public final long windowMillis;

    public ValueSampler(PrefsOwner store, String key, long windowMillis) {
        this.store = store;
        Preconditions2.checkNotEmpty(key);
        Preconditions2.checkArgument(windowMillis > 0);
        // For the key "ads", the stored keys are "ads:start", "ads:count" and "ads:value".
        this.startKey = String.valueOf(key).concat(":start");
        this.countKey = String.valueOf(key).concat(":count");
        this.valueKey = String.valueOf(key).concat(":value");
        this.windowMillis = windowMillis;
    }

    public ValueSampler(PrefsOwner store, String key, long windowMillis, ChainedConstructorTag tag) {
        this(store, key, windowMillis);
    }

    /**
     * A value of 0 means no window has been started yet.
     */
    public final long getWindowStart() {
        return this.store.getPreferences().getLong(this.startKey, 0);
    }

    public final void resetWindow() {
        this.store.checkAccess();
        long currentTime = this.store.getClock().currentTimeMillis();
        SharedPreferences.Editor edit = this.store.getPreferences().edit();
        edit.remove(this.countKey);
        edit.remove(this.valueKey);
        // Clears the sample and the count and starts the window at the current time.
        edit.putLong(this.startKey, currentTime);
        edit.apply();
    }

    public final void offerSample(String sample, long weight) {
        this.store.checkAccess();
        // The first offer ever starts the window.
        if (getWindowStart() == 0) {
            resetWindow();
        }
        // A null sample is stored as the empty string.
        String strValue = sample == null ? "" : sample;
        long count = this.store.getPreferences().getLong(this.countKey, 0);
        // The first offer in a window is always kept.
        if (count <= 0) {
            SharedPreferences.Editor edit = this.store.getPreferences().edit();
            edit.putString(this.valueKey, strValue);
            edit.putLong(this.countKey, 1);
            edit.apply();
            return;
        }
        // Replaces the stored value with probability 1 / (count + 1), so each offered value is kept equally likely
        boolean sampled = (this.store.getUtils().getRandom().nextLong() & Long.MAX_VALUE) < Long.MAX_VALUE / (1 + count);
        SharedPreferences.Editor edit2 = this.store.getPreferences().edit();
        if (sampled) {
            edit2.putString(this.valueKey, strValue);
        }
        edit2.putLong(this.countKey, 1 + count);
        edit2.apply();
    }

    public final Pair<String, Long> drainSample() {
        this.store.checkAccess();
        this.store.checkAccess();
        long windowStart = getWindowStart();
        long elapsed;
        if (windowStart == 0) {
            resetWindow();
            elapsed = 0;
        } else {
            // abs keeps the gap positive if the clock went back.
            elapsed = Math.abs(windowStart - this.store.getClock().currentTimeMillis());
        }
        // With windowMillis 1000, an elapsed time of 500 returns null and sampling continues, 1500
        // returns the sample, and 2500 discards it as stale; exactly 2000 still returns it.
        if (elapsed < this.windowMillis) {
            return null;
        } else {
            if (elapsed > (this.windowMillis << 1)) {
                resetWindow();
                return null;
            }
        }
        String value = this.store.getPreferences().getString(this.valueKey, null);
        long count = this.store.getPreferences().getLong(this.countKey, 0);
        resetWindow();
        // Every path that reaches this point resets the window, so each sample is returned at most
        // once; NO_SAMPLE means the window held nothing.
        return (value == null || count <= 0) ? PrefsOwner.NO_SAMPLE : new Pair<>(value, Long.valueOf(count));
    }
}
