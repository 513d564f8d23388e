/*
 * Reads device facts from Android's Build constants, secure settings, network interfaces and the
 * sticky battery broadcast. describe joins manufacturer, model, OS release and a device id into
 * one comma-separated string. getDeviceId falls through several id sources in turn. isBatteryReady
 * reads charge state and level from the battery intent. No value is cached, so the platform is
 * queried again on each access.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.belberix.App
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object DeviceInfo {
    val instance: DeviceInfo get() = this

    val describe: String
        get() {
            val manufacturer = this.manufacturer
            val model = this.model
            val osVersion = this.osVersion
            val deviceId = getDeviceId(App.context)
            // Commas are stripped from the id so it cannot add extra fields; a null id leaves the
            // last field empty.
            return "Android, $manufacturer, $model, $osVersion, ${deviceId?.replace(",", "") ?: ""}"
        }

    /**
     * On Android N and later the first entry of the system locale list is used; older releases
     * expose a single deprecated locale.
     */
    val locale: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales[0]
        else @Suppress("DEPRECATION") Resources.getSystem().configuration.locale

    /**
     * Returns the MAC address of the wlan0 interface.
     * @return  mac address or null
     */
    private fun getWlanMacAddress(): String? {
        // Any exception while listing interfaces is swallowed and null is returned, as it is when
        // no wlan0 interface or hardware address exists.
        try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstOrNull { nif -> nif.name.equals("wlan0", true) }?.let { nif ->
                    nif.hardwareAddress?.let { macBytes ->
                        val macAsStringBuilder = StringBuilder()
                        for (b in macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes
                            // 0x0A, 0xB3 give "0A:B3:"; %X prints a negative byte as its unsigned
                            // value.
                            macAsStringBuilder.append(String.format("%02X:", b))
                        }
                        if (macAsStringBuilder.isNotEmpty()) {
                            // Drops the trailing colon; an empty address skips this and yields an
                            // empty string rather than null.
                            macAsStringBuilder.deleteCharAt(macAsStringBuilder.length - 1)
                        }

                        return macAsStringBuilder.toString().uppercase(Locale.US)
                    }
                }
        } catch (ignored: Exception) {
        }

        return null
    }

    /**
     * Tries sources in order and returns the first non-null one: the ANDROID_ID secure setting,
     * then on API levels below 23 the WifiManager connection MAC, then the wlan0 interface MAC,
     * then on API 27 or lower Build.SERIAL; otherwise null.
     */
    fun getDeviceId(context: Context): String? {
        var deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (deviceId != null) {
            return deviceId
        }

        LogDispatcher.logWarning("Unable to fetch ANDROID_ID", "info")

        // If GETTING the Android ID failed, we use the Wifi MacAddress instead.
        var wifiMacAddress: String? = null
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiMacAddress = wifiManager.connectionInfo?.macAddress?.uppercase(Locale.US)
        }

        if(wifiMacAddress == null) {
            wifiMacAddress = getWlanMacAddress()
        }

        if(wifiMacAddress != null) {
            return wifiMacAddress
        }

        LogDispatcher.logWarning("Unable to fetch MAC address", "info")

        // Unable to fetch the Android ID, or the Wifi MAC address: fallback to the phone serial.
        return if (Build.VERSION.SDK_INT <= 27) @Suppress("DEPRECATION") Build.SERIAL else null
    }

    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL

    val osVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Manufacturer checks compare Build.MANUFACTURER case-insensitively.
     */
    val isHtc: Boolean
        get() = "HTC".equals(manufacturer, ignoreCase = true)

    val isSamsung: Boolean
        get() = "Samsung".equals(manufacturer, ignoreCase = true)

    val isLg: Boolean
        get() = "LGE".equals(manufacturer, ignoreCase = true)

    val isSonyEricsson: Boolean
        get() = "Sony Ericsson".equals(manufacturer, ignoreCase = true)

    val isBatteryReady: Boolean
        get() {
            val context = App.context ?: return false
            // A null receiver returns the current sticky battery intent without subscribing; false
            // when there is no context or no such intent.
            val batteryStatus = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: return false
            // Charging or full always counts as ready; otherwise level/scale must exceed 0.4, e.g.
            // level 41 of scale 100 gives 0.41 and passes, while 40 gives 0.40 and fails.
            return isChargingIntent(batteryStatus) || getBatteryLevel(batteryStatus) > 0.4f
        }

    private fun isChargingIntent(batteryStatus: Intent): Boolean {
        val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun getBatteryLevel(batteryStatus: Intent): Float {
        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return level.toFloat() / scale
    }
}
