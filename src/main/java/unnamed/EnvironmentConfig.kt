package unnamed

import com.belberix.App
import com.plato.android.R

/**
 * The server environment the app runs against: "dev", "stage" or "prod". Until set, it is the
 * build's plato_environment string (the one DeveloperTools.isDev and isStage read).
 */
object EnvironmentConfig {
    @JvmStatic
    var environment: String? = null
        get() = field ?: App.context.getString(R.string.plato_environment)
}
