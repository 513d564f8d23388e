/*
 * Edge-docked panel view made of an overlay background with subclass-supplied content on top,
 * which slides in and out with translate animations. setSlideDirection picks the edge and sizes
 * the panel across it. animateVisibility starts the slide, stores an end runnable in the
 * PanelManager's pendingAnimations map keyed by this panel, and posts it on the manager's handler
 * for when the slide ends. A show request made while a hide is still running cancels that posted
 * hide end and slides the panel back in.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/** A sliding panel UI. */
public abstract class SlidingPanel extends RelativeLayout {
  // 0 top, 1 bottom, 2 left, 3 right
  public int position;

  /**
   * Supplies the visible flag, the handler and the pendingAnimations map used by
   * animateVisibility.
   */
  public PanelManager manager;
  public OverlayView overlay;

  public SlidingPanel(Context context, PanelManager manager) {
    super(context);
    this.manager = manager;
    // Bottom is the default edge. init runs inside this constructor and calls createContent, so a
    // subclass's own fields are not yet initialized when createContent runs.
    position = 1;
    init(context);
  }

  public void setSlideDirection(int direction) {
    position = direction;
    setClickable(false);

    // getSlideSize is in dp; it is converted to pixels for the panel's thickness, while the other
    // dimension fills the parent.
    int divide = getSlideSize();
    LayoutParams params = null;
    // The overlay edge codes differ from the position codes: top uses 1, bottom 4, left 8, right
    // 2.
    switch (position) {
      case 0:
        params = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(divide, getContext()));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        overlay.setSlideEdge(1);
        break;
      case 1:
        params = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(divide, getContext()));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        overlay.setSlideEdge(4);
        break;
      case 2:
        params = new LayoutParams(ScreenUtils.dpToPx(divide, getContext()), LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        overlay.setSlideEdge(8);
        break;
      case 3:
        params = new LayoutParams(ScreenUtils.dpToPx(divide, getContext()), LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        overlay.setSlideEdge(2);
        break;
    }
    setLayoutParams(params);
  }

  public final void init(Context context) {
    Context ctx = getContext();
    setGravity(Gravity.CENTER);
    overlay= new OverlayView(ctx);
    overlay.setColor(Color.WHITE);
    overlay.setBackgroundColor(0xCCFFFFFF);
    addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Added after the overlay, so the content is drawn above it.
    addView(createContent(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public abstract View createContent();

  public abstract int getSlideSize();

  public void setVisible(boolean visible) {
    // Uses a fixed 500 ms slide.
    animateVisibility(visible, 500);
  }

  public final void animateVisibility(final boolean visible, long duration) {
    // Set before the early return below, so the flag tracks the latest request even when no
    // animation starts.
    manager.visible = visible;
    // During a hide animation the view is still VISIBLE, so a show request made then cancels the
    // pending hide end and slides the panel back in.
    Animation current = getAnimation();
    // Among the animations this method starts, only hides set fill-after, so this detects a show
    // arriving during a running hide.
    boolean hidePending = visible && getVisibility() == VISIBLE && current != null
        && current.getFillAfter();
    if (hidePending) {
      Runnable pending;
      synchronized (manager.pendingAnimations) {
        pending = manager.pendingAnimations.remove(SlidingPanel.this);
      }
      if (pending != null) {
        manager.handler.removeCallbacks(pending);
      }
    }
    // Skips a request the view already matches, e.g. a hide on a GONE panel; a show that just
    // cancelled a pending hide still goes on to slide back in.
    if (!hidePending && (visible && getVisibility() == VISIBLE ||
        !visible && getVisibility() == GONE)) {
      return;
    }

    Runnable animationEnd = new Runnable() {
      @Override
      public void run() {
        // Only hides end by going GONE; clearAnimation then drops the fill-after offset that kept
        // the panel off-screen.
        if (!visible) {
          setVisibility(GONE);
          clearAnimation();
        }
        synchronized (manager.pendingAnimations) {
          manager.pendingAnimations.remove(SlidingPanel.this);
        }
      }
    };

    if (visible) {
      setVisibility(VISIBLE);
    }

    Animation move = null;
    // The distance equals the panel thickness, so the panel moves fully past its edge; e.g. for
    // bottom, a show runs from +size down to 0 and a hide from 0 to +size.
    float size = ScreenUtils.dpToPxFloat((float) getSlideSize(), getContext());
    switch (position) {
      case 0:
        move = new TranslateAnimation(0.0f,0.0f,visible?-size:0,visible?0:-size);
        break;
      case 1:
        move = new TranslateAnimation(0.0f,0.0f,visible?size:0,visible?0:size);
        break;
      case 2:
        move = new TranslateAnimation(visible?-size:0,visible?0:-size,0.0f,0.0f);
        break;
      case 3:
        move = new TranslateAnimation(visible?size:0,visible?0:size,0.0f,0.0f);
        break;
    }
    move.setDuration(duration);
    // A hide keeps its end offset until the end runnable makes the view GONE, so the panel does
    // not jump back into place meanwhile.
    move.setFillAfter(!visible);
    startAnimation(move);

    // Storing the runnable lets a later show find and cancel it; put replaces any earlier entry
    // for this panel.
    synchronized (manager.pendingAnimations) {
      manager.pendingAnimations.put(SlidingPanel.this, animationEnd);
    }
    manager.handler.postDelayed(animationEnd, duration);
  }

}
