/*
 * Shows a category title, a progress bar and a "(current/total)" label, all set by updateProgress.
 * The bar holds a rounded percentage of current over total.
 */
package com.belberix.ui.customview.iap

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes

import com.plato.android.R
import com.belberix.ui.full.MainActivity

import kotlin.math.roundToInt

class CategoryProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Must run before the view fields below, since initializers execute in declaration order and
     * findViewById needs the inflated children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.progress_category, this, true)
    }

    private val titleView = findViewById<TextView>(R.id.category_title).apply {
        typeface = MainActivity.fonts.boldFont
    }

    private val progressBar = findViewById<ProgressBar>(R.id.category_progress_bar)

    private val fractionTextView = findViewById<TextView>(R.id.category_progress_fraction_text_view).apply {
        typeface = MainActivity.fonts.boldFont
    }

    fun updateProgress(
            @StringRes title: Int,
            current: Int,
            total: Int
    ) {

        titleView.setText(title)

        // A zero total yields 0 instead of dividing by zero. Otherwise, 1 of 3 gives 33.33, which
        // rounds to 33.
        val percentage = when (total) {
            0 -> 0
            else -> (current.toDouble() * 100.0 / total.toDouble()).roundToInt()
        }

        // The bar is set through a Handler on the calling thread's looper, so it changes after
        // this method returns, while the title and fraction text are set at once.
        Handler().post {

            progressBar.progress = percentage
        }

        fractionTextView.text = "($current/$total)"
    }
}
