package unnamed

import android.graphics.Bitmap

/**
 * Holds at most one image source. The no-argument constructor holds none, and then bitmapResource
 * is null.
 */
class ImageHolder {
    private val bitmap: Bitmap?
    private val bitmapRef: ze0<fm0>?

    constructor() {
        bitmap = null
        bitmapRef = null
    }

    constructor(bitmap: Bitmap?) {
        this.bitmap = bitmap
        bitmapRef = null
    }

    constructor(bitmapRef: ze0<fm0>?) {
        bitmap = null
        this.bitmapRef = bitmapRef
    }

    val bitmapResource: Bitmap?
        get() {
            // A directly held bitmap is returned before the reference is consulted.
            if (bitmap != null) {
                return bitmap
            }
            val bitmapResource = bitmapRef?.j() as em0?
            return bitmapResource?.i()
        }

    /**
     * Releases whichever source is held. The holder should not be read afterwards.
     */
    fun recycle() {
        bitmap?.recycle()
        ze0.b(bitmapRef)
    }
}
