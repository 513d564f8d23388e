/*
 * Passes each of the seven callbacks it overrides straight to the listener given at construction,
 * on the calling thread, with no filtering, reordering or state of its own.
 */
package unnamed;

public final class AdListenerForwarder extends AdListenerBase {
    public final AdEventListener delegate;

    public AdListenerForwarder(AdEventListener listener) {
        this.delegate = listener;
    }

    @Override
    public final void onAdOpened() {
        this.delegate.onAdOpened();
    }

    @Override
    public final void onAdImpression() {
        this.delegate.onAdImpression();
    }

    @Override
    public final void onAdClosed() {
        this.delegate.onAdClosed();
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        // The failure code reaches the delegate unchanged.
        this.delegate.onAdFailedToLoad(i);
    }

    @Override
    public final void onAdLeftApplication() {
        this.delegate.onAdLeftApplication();
    }

    @Override
    public final void onAdClicked() {
        this.delegate.onAdClicked();
    }

    @Override
    public final void onAdLoaded() {
        this.delegate.onAdLoaded();
    }
}
