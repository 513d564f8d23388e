/*
 * Countdown task that calls onFinished on a PanelCallback held only weakly, so a pending timer
 * does not keep the callback alive.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class WeakCallbackTask extends CountdownTimer {
  public WeakReference<PanelCallback> target;

  public WeakCallbackTask(final WeakReference<PanelCallback> target, double timeout) {
    super(timeout);
    this.target = target;
  }

  @Override
  public void fire() {
    PanelCallback callback;
    if (this.target != null && (callback = this.target.get()) != null) {
      callback.onFinished();
    }
  }

  @Override
  public void release() {
    // Clearing the reference before the base release turns any later fire into a no-op.
    if (this.target != null) {
      this.target.clear();
      this.target = null;
    }
    super.release();
  }
}
