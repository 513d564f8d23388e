package unnamed

import com.plato.android.R
import com.belberix.utils.DeveloperTools
import plato.lib.common.UUID

object RemoteConfigManager {
    /**
     * Set only after a successful fetch, so a failed fetch is retried on the next call.
     */
    private var remoteConfigFetched = false

    init {
        if (DeveloperTools.instance.isDev) {
            val configSettings = dh7.b()
                    .b(3600).a()

            bh7.f().a(configSettings)
        }

        // Defaults from remote_config_defaults apply in every build, not only dev.
        bh7.f().a(R.xml.remote_config_defaults)
    }

    fun fetchRemoteConfig() {
        if (remoteConfigFetched) {
            return
        }

        bh7.f().c().a(FetchCompleteListener.instance)
    }

    fun isVipRoom(uuid: UUID): Boolean {
        val id = uuid.toStringIncludingZeroUpper()
        val vipRoomString = bh7.f().a("vipRoomList")
        // Split on ", " exactly, so "A, B" gives A and B, but "A,B" stays one entry and never
        // matches.
        val vipRoomsArray = vipRoomString.split(", ")
        return vipRoomsArray.contains(id)
    }

    fun isNetworkDelayMonitored(command: String): Boolean {
        val networkDelayMonitoringString = bh7.f().a("networkDelayMonitoringList")
        val networkDelayMonitoringArray = networkDelayMonitoringString.split(", ")
        return networkDelayMonitoringArray.contains(command)
    }

    private class FetchCompleteListener : tf6<Boolean> {
        override fun a(task: xf6<Boolean>) {
            if (task.e()) {
                remoteConfigFetched = true
            } else {
                val exception = task.a()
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
