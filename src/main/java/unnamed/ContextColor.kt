package unnamed

import androidx.core.content.ContextCompat

/** ContextColor.getColor/getDrawable/getColorStateList are AndroidX ContextCompat's. */
typealias ContextColor = ContextCompat
