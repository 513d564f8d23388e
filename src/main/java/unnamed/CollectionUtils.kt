/*
 * Helpers that wrap java.util list and array calls.
 */
package unnamed

import java.util.Arrays
import java.util.Collections

inline fun <T> singletonList(element: T): List<T> {
    return Collections.singletonList(element)
}

/**
 * Returns the same array only for a vararg array of exact type Array<Any>; otherwise copies into a
 * new Array<Any?>.
 */
inline fun <T> Array<out T>.copyToArrayOfAny(isVarargArray: Boolean): Array<Any?> =
        if (isVarargArray && javaClass == Array<Any>::class.java) this as Array<Any?> else Arrays.copyOf(this, size, Array<Any?>::class.java)
