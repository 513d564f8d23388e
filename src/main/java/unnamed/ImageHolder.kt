/*
 * Wraps either a plain Bitmap or a Fresco closeable image reference behind one getter and one
 * release call; each constructor sets at most one source, and the no-argument one sets neither.
 */
package unnamed

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

class ImageHolder {
    private val bitmap: Bitmap?
    private val bitmapRef: CloseableReference<CloseableImage>?

    constructor() {
        bitmap = null
        bitmapRef = null
    }

    constructor(bitmap: Bitmap?) {
        this.bitmap = bitmap
        bitmapRef = null
    }

    constructor(bitmapRef: CloseableReference<CloseableImage>?) {
        bitmap = null
        this.bitmapRef = bitmapRef
    }

    val bitmapResource: Bitmap?
        get() {
            // The plain bitmap wins; otherwise the referenced image is cast to CloseableBitmap and
            // its underlying bitmap returned, or null with no reference.
            if (bitmap != null) {
                return bitmap
            }
            val bitmapResource = bitmapRef?.get() as CloseableBitmap?
            return bitmapResource?.underlyingBitmap
        }

    /**
     * Bitmaps obtained from bitmapResource must not be used after this call.
     */
    fun recycle() {
        bitmap?.recycle()
        CloseableReference.closeSafely(bitmapRef)
    }
}
