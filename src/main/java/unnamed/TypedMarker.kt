/*
 * Generic marker interface extending Marker with type parameter T and no members.
 */
package unnamed

interface TypedMarker<T> : Marker {
}
