/*
 * Deletes a tree deepest entries first and keeps going past failures. Returns true only if every
 * entry is gone.
 */
package unnamed

import java.io.File

fun File.deleteRecursively(): Boolean {
    return walkBottomUp().fold(true) { res, it -> (it.delete() || !it.exists()) && res }
}
