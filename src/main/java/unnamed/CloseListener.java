package unnamed;

/**
 * Told when a connection closes; the exception is null for a normal close.
 */
public interface CloseListener {
    void onClose(Exception e);
}
