/*
 * Touch listener that passes each event to the owner's current listener, if there is one, without
 * consuming it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwarder implements View.OnTouchListener {

    public final TouchOwner owner;

    public TouchForwarder(TouchOwner owner) {
        this.owner = owner;
    }

    @Override
   public final boolean onTouch(View view, MotionEvent motionEvent) {

        if(TouchOwner.getListener(owner) != null) {
            TouchOwner.getListener(owner).onTouchEvent(motionEvent);
        }

        // Returning false leaves the event unconsumed, so the view's own handling still runs.
        return false;

    }
}
