/*
 * Keeps a bounded FIFO queue of recent strings and tests new input against every stored string by
 * normalized Levenshtein distance.
 */
package unnamed

import info.debatty.java.stringsimilarity.NormalizedLevenshtein
import java.util.LinkedList
import java.util.Queue

class DuplicateFilter(private val maxSize: Int) {
    private val recent: Queue<String> = LinkedList<String>()
    private val similarity = NormalizedLevenshtein()
    private val threshold = 0.00166 // allowed difference per character of input length

    private fun thresholdFor(input: String): Double {
        return when {
            input.isEmpty() -> 0.0
            // The limit grows with length, so 60 characters gives 0.0996, and it is capped at 0.2
            // from 120 characters on.
            input.length >= 120 -> 0.2
            else -> input.length.toDouble() * threshold
        }
    }

    fun isUnique(input: String): Boolean {
        // Returns false until the queue has filled to maxSize; after that, empty input also gives
        // false, since every distance is at least its 0.0 limit.
        if (recent.size >= maxSize) {
            val thresh = thresholdFor(input)
            for (msg in recent) {
                if (similarity.distance(input, msg) >= thresh) {
                    return false
                }
            }
            return true
        }
        return false
    }

    fun add(input: String) {
        // Evicts the oldest entry first, so the queue never grows past maxSize.
        if (recent.size >= maxSize) {
            recent.remove()
        }

        recent.offer(input)
    }

}
