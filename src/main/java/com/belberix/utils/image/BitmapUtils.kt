package com.belberix.utils.image

import android.content.res.Resources
import android.graphics.BitmapFactory
import java.io.InputStream

object BitmapUtils {
    val instance: BitmapUtils get() = this

    /**
     * The bounds pass reads from inputStream, so decoding the bitmap afterwards needs a stream
     * positioned at its start again.
     */
    fun getInSampleSizeOptions(inputStream: InputStream?, reqWidth: Int, reqHeight: Int): BitmapFactory.Options =
            getInSampleSizeOptions(reqWidth, reqHeight) { decodeOptions -> BitmapFactory.decodeStream(inputStream, null, decodeOptions) }

    fun getInSampleSizeOptions(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): BitmapFactory.Options =
            getInSampleSizeOptions(reqWidth, reqHeight) { decodeOptions -> BitmapFactory.decodeResource(res, resId, decodeOptions) }

    private fun getInSampleSizeOptions(reqWidth: Int,
                                       reqHeight: Int,
                                       configure: (BitmapFactory.Options) -> Unit): BitmapFactory.Options = BitmapFactory.Options().apply {
        // First decode with inJustDecodeBounds=true to check dimensions
        inJustDecodeBounds = true

        // With inJustDecodeBounds set, configure only fills outWidth and outHeight and allocates
        // no pixels; the returned bitmap is null and is ignored.
        configure(this)

        // Calculate inSampleSize
        inSampleSize = computeInSampleSize(this, reqWidth, reqHeight)

        // Callers decode the bitmap with inSampleSize set
        inJustDecodeBounds = false
    }

    /**
     * If bounds are unknown (outWidth and outHeight are -1), neither check passes and 1 is
     * returned.
     */
    fun computeInSampleSize(options: BitmapFactory.Options,
                            reqWidth: Int,
                            reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // Example: 4000x3000 asked as 1000x750 gives halves 2000x1500; 2000/1 > 1000 and
            // 1500/1 > 750, so 2; then 2000/2 is not > 1000, so 2 (decoded 2000x1500).
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
