/*
 * Receives a SinkState, and takes value-plus-entry offers that return a boolean.
 */
package unnamed;

public interface SinkCallback {
    void accept(SinkState state);

    boolean offer(long value, SinkEntry entry);
}
