package unnamed;

import android.content.Context;
import android.content.Intent;

/** Handles different broadcast actions. */
public interface BroadcastHandler {
  /**
   * Receives each delivered broadcast with its context and intent.
   */
  public void onReceive(Context context, Intent intent);
}
