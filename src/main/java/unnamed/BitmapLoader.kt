/*
 * Decodes an image from a content Uri at reduced size and turns it upright according to its EXIF
 * orientation. loadBitmap decodes with sampling options from BitmapUtils and then calls
 * rotateBitmap. rotateBitmap resolves the Uri to a file path through queryImagePath, reads the
 * orientation tag from that file and maps it to degrees with exifToDegrees. When a step cannot
 * find data or a path, it returns what it already has: null from decoding, or the unrotated
 * bitmap.
 */
package unnamed

import android.app.Activity
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.loader.content.CursorLoader

import com.belberix.utils.image.BitmapUtils

import java.io.IOException
import java.io.InputStream

object BitmapLoader {

    @Throws(IOException::class)
    fun loadBitmap(activity: Activity, resultUri: Uri): Bitmap? {
        var image: Bitmap? = null
        var inputStream: InputStream? = null
        var stream: InputStream? = null
        try {
            inputStream = activity.contentResolver.openInputStream(resultUri)
            // The first stream is used only by getInSampleSizeOptions, with a 300 by 300 target.
            // Decoding uses a second stream opened separately from the same Uri.
            val opts = BitmapUtils.instance.getInSampleSizeOptions(inputStream, 300, 300)
            stream = activity.contentResolver.openInputStream(resultUri)
            // decodeStream returns null when the data cannot be decoded, and loadBitmap then
            // returns null without rotating.
            image = BitmapFactory.decodeStream(stream, null, opts)
            if (image != null)
                image = rotateBitmap(activity, resultUri, image)
        } finally {
            // Both streams are closed here even if opening, decoding or rotation throws, and
            // either one may still be null.
            StreamCloser.instance.closeQuietly(inputStream)
            StreamCloser.instance.closeQuietly(stream)
        }
        return image
    }


    /**
     * Returns the file path of the first row. Returns null when there is no cursor, no row, no such
     * column, or access is denied.
     */
    fun queryImagePath(activity: Activity, uri: Uri): String? {
        val cols = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(activity, uri, cols, null, null, null)
        var cursor: Cursor? = null
        try {
            // loadInBackground runs the query on the calling thread, so this call blocks until the
            // cursor is ready.
            cursor = loader.loadInBackground()
            if (cursor == null)
                return null
            if (!cursor.moveToFirst()) {
                return null
            }
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            return cursor.getString(columnIndex)
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: SecurityException) {
            return null
        } finally {
            if (cursor != null)
                cursor.close()
        }
    }

    @Throws(IOException::class)
    fun rotateBitmap(activity: Activity, uri: Uri, bm: Bitmap): Bitmap {
        // Without a path the bitmap is returned unrotated.
        val imagePath = queryImagePath(activity, uri) ?: return bm
        // A missing orientation tag reads as 1, which exifToDegrees maps to 0. The ExifInterface
        // constructor throws IOException if the file cannot be read, and that exception propagates
        // to the caller.
        val ei = ExifInterface(imagePath).getAttributeInt("Orientation", 1)
        val angle = exifToDegrees(ei)
        var rotatedImage = bm
        val matrix = Matrix()
        // The raw orientation value, not the angle, decides whether a new bitmap is created
        if (ei.toFloat() != 0f.toFloat()) {
            matrix.preRotate(angle.toFloat())
            // Example: orientation 6 gives 90 degrees, so the new bitmap's width and height are
            // swapped relative to bm. Filtering is on.
            rotatedImage = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        }
        return rotatedImage
    }

    fun exifToDegrees(exifOrientation: Int): Int {
        // Only the three pure-rotation EXIF codes give a nonzero angle. Mirrored codes and unknown
        // values give 0.
        when (exifOrientation) {
            6 -> return 90
            3 -> return 180
            8 -> return 270
            else -> return 0
        }
    }
}
