/*
 * Runs as a task that asks the Play services advertising-ID client whether the ad ID is a fake one
 * meant for debug logging. It then turns the shared debug logging switch on or off to match, and
 * logs the outcome. A failed lookup is logged as a warning and the switch is set off.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdDebugLoggingUpdater extends AsyncTask2 {

  public Context context;

  public AdDebugLoggingUpdater(Context context) {
    this.context = context;
  }

  @Override
  public final void execute() {
    // Starts false so that a failed lookup below ends with debug logging disabled.
    boolean isAdIdFakeForDebugLogging = false;
    try {
      isAdIdFakeForDebugLogging = AdvertisingIdClient.getIsAdIdFakeForDebugLogging(context);
    } catch (IOException
        | IllegalStateException
        | GooglePlayServicesNotAvailableException
        | GooglePlayServicesRepairableException e) {
      Log2.logWarning("Fail to get isAdIdFakeForDebugLogging", e);
    }
    DebugLogging.setEnabled(isAdIdFakeForDebugLogging);
    Log2.logInfo("Update ad debug logging enablement as " + isAdIdFakeForDebugLogging);
  }
}
