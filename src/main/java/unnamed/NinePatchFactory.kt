/*
 * Turns a bitmap whose one-pixel border holds nine-patch markers into a NinePatchDrawable at
 * runtime. parseMarkers reads the border: opaque black runs on the top and left edges become
 * stretch ranges, and the first black run on the bottom and right edges sets the content padding.
 * trimBorder then removes the border, and buildBuffer packs the ranges and padding into the chunk
 * bytes that NinePatchDrawable takes. The markers must be read from the untrimmed bitmap, before
 * trimming.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import java.nio.ByteBuffer
import java.nio.ByteOrder

object NinePatchFactory {

    class NinePatchMarkers {
        val horizontalRanges = ArrayList<Range>()
        val verticalRanges = ArrayList<Range>()
        val padding = Rect()
    }

    data class Range(val start: Int, val end: Int)

    fun toNinePatch(res: Resources, bitmap: Bitmap): NinePatchDrawable {
        val markers = parseMarkers(bitmap)
        val bitmap = trimBorder(bitmap)
        val buffer = buildBuffer(markers)
        return NinePatchDrawable(res, bitmap, buffer.array(), markers.padding, null)
    }

    fun trimBorder(bitmap: Bitmap): Bitmap {
        return Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2)
    }

    fun buildBuffer(markers: NinePatchMarkers): ByteBuffer {
        // The buffer holds a 32-byte header, 8 bytes per range and 36 bytes of colors. With one
        // range on each axis that comes to 32 + 16 + 36 = 84 bytes, exactly what is written.
        val array = 32 + markers.horizontalRanges.size * 8 + markers.verticalRanges.size * 8
        val byteBuffer = ByteBuffer.allocate(36 + array)
        byteBuffer.order(ByteOrder.nativeOrder())

        byteBuffer.put(1.toByte())

        // Number of divs
        byteBuffer.put((markers.horizontalRanges.size * 2).toByte())
        // Each range adds a start and an end, so a div count is twice the number of ranges. The
        // count is cut to one byte, so more than 127 ranges on one axis wrap around.
        byteBuffer.put((markers.verticalRanges.size * 2).toByte())

        // Number of colors
        byteBuffer.put(9.toByte())

        // The div and color array offsets are written as 0, here and in the color-offset slot
        // below. Only the counts, the padding and the arrays themselves carry data.
        byteBuffer.putInt(0)
        byteBuffer.putInt(0)

        // Padding
        byteBuffer.putInt(markers.padding.left)
        byteBuffer.putInt(markers.padding.right)
        byteBuffer.putInt(markers.padding.top)
        byteBuffer.putInt(markers.padding.bottom)

        byteBuffer.putInt(0)

        for ((start, end) in markers.horizontalRanges) {
            byteBuffer.putInt(start)
            byteBuffer.putInt(end)
        }
        for ((start, end) in markers.verticalRanges) {
            byteBuffer.putInt(start)
            byteBuffer.putInt(end)
        }

        // Colors
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)
        byteBuffer.putInt(1)

        return byteBuffer
    }

    fun parseMarkers(bitmap: Bitmap): NinePatchMarkers {
        val bitmapWidth = bitmap.getWidth()
        val bitmapHeight = bitmap.getHeight()
        val markers = NinePatchMarkers()

        // Ranges are stored in trimmed coordinates with an exclusive end. For example, black
        // border pixels at x = 3..5 set the start to 2, the non-black pixel at x = 6 closes the
        // run, and the result is Range(2, 5). A run that reaches the last interior pixel ends at
        // bitmapWidth - 2.
        var top = -1
        var left = 1
        val width = bitmapWidth - 1
        while (left < width) {
            if (isBlackPixel(bitmap.getPixel(left, 0))) {
                if (top == -1) {
                    top = left - 1
                }
            } else if (top != -1) {
                markers.horizontalRanges.add(Range(top, left - 1))
                top = -1
            }
            left++
        }
        if (top != -1) {
            markers.horizontalRanges.add(Range(top, bitmapWidth - 2))
        }
        // On the bottom row, left holds the first black x, and top stops at the first non-black
        // pixel after that run. For example, at width 12 with black at x = 3..8, padding.left is 2
        // and padding.right is 12 - 1 - 9 = 2. With no black pixel, both are 0.
        left = -1
        top = 1
        while (top < width) {
            if (isBlackPixel(bitmap.getPixel(top, bitmapHeight - 1))) {
                if (left == -1) {
                    left = top
                }
            } else if (left != -1) {
                break
            }
            top++
        }
        markers.padding.left = if (left == -1) 0 else left - 1
        markers.padding.right = if (top == width) 0 else bitmapWidth - 1 - top
        left = -1
        // Uses the same run detection as the top edge, going down the left column and reusing left
        // as the start of the run.
        for (i in 1 until bitmapHeight - 1) {
            if (isBlackPixel(bitmap.getPixel(0, i))) {
                if (left == -1) {
                    left = i - 1
                }
            } else if (left != -1) {
                markers.verticalRanges.add(Range(left, i - 1))
                left = -1
            }
        }
        if (left != -1) {
            markers.verticalRanges.add(Range(left, bitmapHeight - 2))
        }
        // Uses the same first-run logic as the bottom row, applied to the right column, and sets
        // the top and bottom padding.
        var right = -1
        left = 1
        val height = bitmapHeight - 1
        while (left < height) {
            if (isBlackPixel(bitmap.getPixel(bitmapWidth - 1, left))) {
                if (right == -1) {
                    right = left
                }
            } else if (right != -1) {
                break
            }
            left++
        }
        markers.padding.top = if (right == -1) 0 else right - 1
        markers.padding.bottom = if (left == height) 0 else bitmapHeight - 1 - left
        return markers
    }

    /**
     * Only fully opaque, pure black counts as a marker; any other color or partial alpha counts as
     * empty.
     */
    fun isBlackPixel(pixel: Int): Boolean {
        val alpha = Color.alpha(pixel)
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        return alpha == 255 && red == 0 && green == 0 && blue == 0
    }

}
