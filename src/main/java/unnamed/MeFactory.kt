package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
import java.security.SecureRandom
import plato.lib.common.UUID

/**
 * The local identity: the current user's id and auth token, each made once on this device and
 * kept in SharedPreferences until the server hands out others (App.applyLoginInfo, then
 * LocalData.saveProfile stores them).
 */
object MeFactory {
    private fun getPrefs(): SharedPreferences =
        App.context.getSharedPreferences("MeFactory", Context.MODE_PRIVATE)

    /** The stored id of the current user; the first call makes and stores a random one. */
    @JvmStatic
    fun currentId(): UUID {
        val stored = getPrefs().getString("id", null)
        if (stored != null) return UUID.fromString(stored)
        val id = UUID.randomUUID()
        getPrefs().edit().putString("id", id.toString()).apply()
        return id
    }

    /** The stored auth token; the first call makes and stores a random one. */
    @JvmStatic
    fun create(): Long {
        val prefs = getPrefs()
        if (prefs.contains("token")) return prefs.getLong("token", 0L)
        val token = SecureRandom().nextLong()
        prefs.edit().putLong("token", token).apply()
        return token
    }

    @JvmStatic
    fun save(id: UUID, token: Long) {
        getPrefs().edit().putString("id", id.toString()).putLong("token", token).apply()
    }
}
