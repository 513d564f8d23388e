/*
 * Wraps Firebase Remote Config. The object's first use installs in-app defaults, plus a one-hour
 * minimum fetch interval on developer builds. fetchRemoteConfig pulls and activates server values
 * until one fetch succeeds. The two lookups read comma-space separated lists from the active
 * config, so they answer from the defaults until a fetch has been activated.
 */
package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.plato.android.R
import com.belberix.utils.DeveloperTools
import plato.lib.common.UUID

object RemoteConfigManager {
    private var remoteConfigFetched = false

    init {
        if (DeveloperTools.instance.isDev) {
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600).build()

            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
        }

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
    }

    fun fetchRemoteConfig() {
        // Only a successful fetch sets this flag, so after a failure the next call tries again;
        // calls made while a fetch is still pending each start another one.
        if (remoteConfigFetched) {
            return
        }

        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(FetchCompleteListener.instance)
    }

    fun isVipRoom(uuid: UUID): Boolean {
        val id = uuid.toString()
        val vipRoomString = FirebaseRemoteConfig.getInstance().getString("vipRoomList")
        // Items must be separated by exactly a comma and a space: "a, b" yields a and b, while
        // "a,b" stays the single item a,b.
        val vipRoomsArray = vipRoomString.split(", ")
        return vipRoomsArray.contains(id)
    }

    fun isNetworkDelayMonitored(command: String): Boolean {
        val networkDelayMonitoringString = FirebaseRemoteConfig.getInstance().getString("networkDelayMonitoringList")
        val networkDelayMonitoringArray = networkDelayMonitoringString.split(", ")
        return networkDelayMonitoringArray.contains(command)
    }

    private class FetchCompleteListener : OnCompleteListener<Boolean> {
        override fun onComplete(task: Task<Boolean>) {
            if (task.isSuccessful) {
                remoteConfigFetched = true
            } else {
                val exception = task.exception
                LogDispatcher.logWarning(
                        "Error during fetching remote config from Firebase: $exception",
                        "error")
            }
        }

        companion object {
            val instance = FetchCompleteListener()
        }
    }
}
