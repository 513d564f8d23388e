package unnamed

/** DrawableUtils.tintDrawable is UiUtils.tintDrawable. */
typealias DrawableUtils = UiUtils
