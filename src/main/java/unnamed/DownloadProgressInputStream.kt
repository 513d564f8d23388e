package unnamed

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Counts the bytes read through it, starting from startCount (the bytes already on disk when a
 * download resumes), and reports the running total after every read.
 */
class DownloadProgressInputStream(
    input: InputStream,
    private var totalCount: Long,
    private val onProgress: (Long) -> Unit
) : FilterInputStream(input) {

    override fun read(): Int {
        val b = super.read()
        if (b != -1) count(1)
        return b
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val n = super.read(buffer, offset, length)
        if (n > 0) count(n.toLong())
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(n)
        if (skipped > 0) count(skipped)
        return skipped
    }

    private fun count(n: Long) {
        totalCount += n
        onProgress(totalCount)
    }
}
