/*
 * Groups stateless view helpers. One clears views of a given context that an older
 * InputMethodManager still holds. One starts a timed confetti burst along the top edge of a view.
 * One picks a message delivery icon, and one tints a drawable with the API suited to the running
 * Android version.
 */
package unnamed

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.plato.android.R
import com.belberix.messages.Message
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

object UiUtils {

    /**
     * On Android Q and later this returns at once. Below Q, each listed InputMethodManager field
     * is read by reflection and set to null when it holds a View from this exact context.
     */
    fun fixInputMethodLeak(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return
        }

        val imm = try {
            context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        } catch (e: Throwable) {
            LogDispatcher.logError(e, "Error while getting InputMethodManager")
            return
        }

        val fields = mutableListOf("mCurRootView", "mServedView", "mNextServedView")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // This field is checked only below Android N.
            fields += "mServedInputConnection"
        }

        for (field in fields) {
            try {
                val f = imm.javaClass.getDeclaredField(field)
                f.isAccessible = true
                val v = f.get(imm)
                if (v is View) {
                    // A view from another context ends the whole loop, so any fields after it are
                    // left unchecked.
                    if (v.context === context) {
                        f.set(imm, null)
                    } else return
                }
            } catch (e: Throwable) {
                // A field missing on this Android build is skipped quietly. Any other failure is
                // logged, and the loop continues with the next field.
                if (e is NoSuchFieldException) {
                    continue
                }
                LogDispatcher.logError(e, "Error while fixing InputMethod")
            }
        }
    }

    fun showConfetti(konfettiView: KonfettiView) {
        // The build is posted to the calling thread's Looper, so the view width is read when the
        // message runs, not at call time.
        Handler().post {
            konfettiView.build().run {
                addColors(0xffff0000.toInt(), 0xff00ff00.toInt(), 0xff0000ff.toInt(), ContextCompat.getColor(konfettiView.context, R.color.plato_orange))
                setDirection(0.0, 359.0)
                setSpeed(1f, 5f)
                setFadeOutEnabled(true)
                setTimeToLive(2000L)
                addShapes(Shape.RECT, Shape.CIRCLE)
                addSizes(Size(12, 1f))
                // Particles start anywhere from x 0 to the view width at y 0, which is the top
                // edge.
                setPosition(0f, konfettiView.width.toFloat(), 0f, null)
                streamFor(100, 5000L)
            }
        }
    }

    fun setStatusIcon(view: ImageView?, status: Message.Status) {
        // Any other status maps to 0, and a null view makes the call a no-op.
        val resId = when (status) {
            Message.Status.ERROR -> R.drawable.plato_message_error
            Message.Status.RECEIVED_BY_SERVER -> R.drawable.plato_message_status_check
            Message.Status.RECEIVED_BY_DEVICE -> R.drawable.plato_message_status_check_double
            else -> 0
        }

        view?.setImageResource(resId)
    }

    /**
     * API 29 and up use BlendModeColorFilter; older versions use the PorterDuff overload. Both use
     * SRC_ATOP, so the color follows the drawable's own alpha.
     */
    fun tintDrawable(icon: Drawable, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            icon.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
