/*
 * Marker interface for a covariant result type R; it declares no members.
 */
package unnamed

interface Outcome<out R>
