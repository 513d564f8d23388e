/*
 * Supplies images for Html text in a TextView by returning a placeholder drawable at once and
 * swapping in a downloaded bitmap later. getDrawable puts the placeholder in a LevelListDrawable
 * at level 0 and starts an ImageLoadTask with the URL and that drawable. The task downloads in the
 * background. On the main thread it then adds the bitmap at level 1, resizes the drawable,
 * switches its level and calls refreshText.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.AsyncTask
import android.text.Html
import android.widget.TextView
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.plato.android.R
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import androidx.core.content.ContextCompat

class TextImageGetter(val textView: TextView) : Html.ImageGetter {

    fun refreshText() {
        val text = textView.text
        // Setting the same text again makes the TextView lay out and draw again, picking up the
        // drawable's new bounds and level.
        textView.text = text
    }

    override fun getDrawable(source: String?): Drawable {
        if (source == null) {
            // A null source throws IllegalArgumentException out of the Html parsing call.
            throw IllegalArgumentException("URLImageGetter source input is null")
        }
        val levelListDrawable = LevelListDrawable()
        val context = textView.context
        val drawable = ContextCompat.getDrawable(context, R.drawable.plato_official_icon)
        levelListDrawable.addLevel(0, 0, drawable)
        // The bounds use the placeholder's intrinsic size, or 0x0 if the resource is missing; the
        // span keeps that size until the bitmap arrives.
        levelListDrawable.setBounds(0, 0, drawable?.intrinsicWidth ?: 0, drawable?.intrinsicHeight ?: 0)

        ImageLoadTask(context.resources, this).execute(source, levelListDrawable)
        return levelListDrawable
    }

    companion object {
        class ImageLoadTask(val resources: Resources, val listener: TextImageGetter) : AsyncTask<Any, Void, Bitmap>() {
            /**
             * This is set in doInBackground and read in onPostExecute, which runs afterwards.
             */
            lateinit var levelListDrawable: LevelListDrawable

            override fun onPostExecute(bitmap: Bitmap?) {
                // A null bitmap, from a failed download or undecodable data, leaves the
                // placeholder showing.
                if (bitmap != null) {
                    val drawable = BitmapDrawable(resources, bitmap)
                    levelListDrawable.addLevel(1, 1, drawable)
                    // Override image natural size
                    val intrinsicSize = resources.getDimensionPixelSize(R.dimen.html_image_default_size)
                    levelListDrawable.setBounds(0, 0, intrinsicSize, intrinsicSize)
                    levelListDrawable.level = 1
                    listener.refreshText()
                }
            }

            override fun doInBackground(vararg params: Any?): Bitmap? {
                var bitmap: Bitmap? = null
                // The params must be the URL string followed by the LevelListDrawable, in the
                // order getDrawable passes them; other types throw ClassCastException.
                val source = params[0] as String
                val levelListDrawable = params[1]
                levelListDrawable as LevelListDrawable
                this.levelListDrawable = levelListDrawable

                var `in`: InputStream? = null
                try {
                    `in` =  FirebasePerfUrlConnection.openStream(URL(source))
                    bitmap = BitmapFactory.decodeStream(`in`)

                } catch (e: FileNotFoundException) {
                    LogDispatcher.logError(e, "info")
                } catch (e: MalformedURLException) {
                    LogDispatcher.logError(e, "info")
                } catch (e: IOException) {
                    LogDispatcher.logError(e, "info")
                } finally {
                    `in`?.close()
                }
                return bitmap
            }
        }
    }
}
