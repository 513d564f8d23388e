/*
 * A Map that also declares lookup, returning a non-null V.
 */
package unnamed

interface KeyedMap<K, V>: Map<K, V> {
    fun lookup(uid: K): V
}
