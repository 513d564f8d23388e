package unnamed

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities: each runs in the in-app language the user selected.
 */
abstract class AppBaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrapContext(newBase))
    }
}
