package unnamed

import android.app.Application

/**
 * Base of the app's Application class (PlatoApp).
 */
open class BaseApplication : Application()
