/*
 * A marker interface: an Observable that adds no members of its own.
 */
package unnamed;

public interface Subscriber extends Observable {
}
