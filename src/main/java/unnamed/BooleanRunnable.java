/*
 * Defers one call: the controller and boolean are captured now, and run later passes both to the
 * static SyncController.apply on whatever thread runs this Runnable.
 */
package unnamed;

public final class BooleanRunnable implements Runnable {
    public final SyncController controller;
    public final boolean argument;

    public BooleanRunnable(SyncController controller, boolean argument) {
        this.controller = controller;
        this.argument = argument;
    }

    public static Runnable create(SyncController controller, boolean argument) {
        return new BooleanRunnable(controller, argument);
    }

    @Override
    public void run() {
        SyncController.apply(controller, argument);
    }
}
