package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences

/**
 * Developer settings, kept in the "dev_settings" preferences. loadSettings reads them at start-up
 * (PlatoApp); the developer menu changes them through switchHost and showDebugDialog.
 *
 * The server is "host" or "host:port" (Network.Reader2.openSocket): the stored setting, else the
 * system property "plato.server", else 127.0.0.1:1337. Plain TCP unless TLS is switched on.
 */
object DevSettings {
    private const val PREFERENCES = "dev_settings"
    private const val KEY_SERVER_HOST = "server_host"
    private const val KEY_OTHER_SERVER_HOST = "other_server_host"
    private const val KEY_USE_TLS = "use_tls"
    private const val KEY_NETWORK_DELAY = "network_delay"
    private const val KEY_SHOW_POOP = "show_poop"
    private const val KEY_SIMULATE_BAD_CONNECTION = "simulate_bad_connection"
    private const val KEY_AUTO_UPDATE = "auto_update"
    private const val KEY_ALWAYS_DOWNLOAD = "always_download"
    private const val KEY_STORED_KEY = "stored_key"
    private const val KEY_FIRST_RUN_DONE = "first_run_done"
    private const val DEFAULT_SERVER_HOST = "127.0.0.1:1337"

    private var preferences: SharedPreferences? = null

    private var serverHost: String = System.getProperty("plato.server") ?: DEFAULT_SERVER_HOST

    /**
     * The host switchHost changes to; the current one takes its place. Null when none is set.
     */
    private var otherServerHost: String? = System.getProperty("plato.server.other")

    var isUseTls = false
        private set

    /**
     * Milliseconds the writer waits before each send when its queue is empty (dev only).
     */
    var networkDelay = 0L
        private set

    var isShowPoop = false
        private set

    var isSimulateBadConnection = false
        private set

    private var autoUpdate = false

    val isAutoUpdate: Boolean
        get() = autoUpdate

    private var alwaysDownload = false

    val isAlwaysDownload: Boolean
        get() = alwaysDownload

    /**
     * The last game type id App saw; App saves it with savePreferences.
     */
    var storedKey: String? = null

    fun getServerHostWithDomain(): String {
        return serverHost
    }

    fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences = prefs
        serverHost = prefs.getString(KEY_SERVER_HOST, null) ?: serverHost
        otherServerHost = prefs.getString(KEY_OTHER_SERVER_HOST, null) ?: otherServerHost
        isUseTls = prefs.getBoolean(KEY_USE_TLS, false)
        networkDelay = prefs.getLong(KEY_NETWORK_DELAY, 0L)
        isShowPoop = prefs.getBoolean(KEY_SHOW_POOP, false)
        isSimulateBadConnection = prefs.getBoolean(KEY_SIMULATE_BAD_CONNECTION, false)
        autoUpdate = prefs.getBoolean(KEY_AUTO_UPDATE, false)
        alwaysDownload = prefs.getBoolean(KEY_ALWAYS_DOWNLOAD, false)
        storedKey = prefs.getString(KEY_STORED_KEY, null)
    }

    /**
     * Does nothing before loadSettings has run.
     */
    fun savePreferences() {
        val prefs = preferences ?: return
        prefs.edit()
            .putString(KEY_SERVER_HOST, serverHost)
            .putString(KEY_OTHER_SERVER_HOST, otherServerHost)
            .putBoolean(KEY_USE_TLS, isUseTls)
            .putLong(KEY_NETWORK_DELAY, networkDelay)
            .putBoolean(KEY_SHOW_POOP, isShowPoop)
            .putBoolean(KEY_SIMULATE_BAD_CONNECTION, isSimulateBadConnection)
            .putBoolean(KEY_AUTO_UPDATE, autoUpdate)
            .putBoolean(KEY_ALWAYS_DOWNLOAD, alwaysDownload)
            .putString(KEY_STORED_KEY, storedKey)
            .apply()
    }

    /**
     * Swaps the server host with the other one and saves both. The new host is used from the next
     * connection on. Without another host nothing changes.
     */
    fun switchHost() {
        val other = otherServerHost
        if (other == null) {
            AppLogger.logWarning("no other server host to switch to")
            return
        }
        otherServerHost = serverHost
        serverHost = other
        savePreferences()
        AppLogger.logWarning("server host switched to $serverHost")
    }

    fun setAutoUpdate(enabled: Boolean) {
        autoUpdate = enabled
        savePreferences()
    }

    fun setAlwaysDownloadFlag(enabled: Boolean) {
        alwaysDownload = enabled
        savePreferences()
    }

    fun setFirstRunDone() {
        preferences?.edit()?.putBoolean(KEY_FIRST_RUN_DONE, true)?.apply()
    }

    /**
     * The switches, checked as they are; OK stores the new state.
     */
    fun showDebugDialog(activity: Activity) {
        val names = arrayOf("Use TLS", "Show POOP", "Simulate bad connection", "Auto update", "Always download")
        val values = booleanArrayOf(isUseTls, isShowPoop, isSimulateBadConnection, autoUpdate, alwaysDownload)
        AlertDialog.Builder(activity)
            .setTitle("Server: $serverHost")
            .setMultiChoiceItems(names, values) { _, which, checked -> values[which] = checked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                isUseTls = values[0]
                isShowPoop = values[1]
                isSimulateBadConnection = values[2]
                autoUpdate = values[3]
                alwaysDownload = values[4]
                savePreferences()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
