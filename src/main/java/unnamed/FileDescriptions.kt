/*
 * Formats a file as text such as "a.txt -> b.txt: Overwrite?", adding the destination and prompt
 * parts only when each is non-null; describe only delegates.
 */
@file:JvmName("FileDescriptions")

package unnamed

import java.io.File

fun describe(current: File, dest: File?, prompt: String?): String {
    return describeTransfer(current, dest, prompt)
}

fun describeTransfer(current: File, dest: File?, prompt: String?): String {
    val str = StringBuilder(current.toString())
    if (dest != null) {
        str.append(" -> $dest")
    }
    if (prompt != null) {
        str.append(": $prompt")
    }
    return str.toString()
}
