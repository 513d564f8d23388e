/*
 * Keeps an in-memory map of pool conversations keyed by id, mirrors it to a SQLite table through
 * messages sent to SQLiteThread, and stores a revision in shared preferences. Mutating calls
 * change the map on the caller's thread and queue WRITE_POOL or WRITE_POOLS. handleMessage, run on
 * the SQLite thread, does the table work. READ_POOLS results come back to the main thread through
 * PoolRefreshTask, which replaces the map. The map reference is swapped whole rather than edited,
 * and it is volatile so the SQLite thread reads the latest one.
 */
package unnamed

import android.content.Context
import android.os.Message
import com.belberix.App
import com.belberix.SQLiteThread
import org.json.JSONException
import plato.lib.common.UUID

object PoolRepository {
    val instance: PoolRepository get() = this

    @Volatile
    private var pools: MutableMap<String, Conversation> = LinkedHashMap()

    /**
     * Read from preferences on every access; a missing value falls back to "0-0", the same value
     * resetRevision writes.
     */
    val revision: UUID
        get() {
            val pref = App.context.getSharedPreferences("PoolsSharedPreferenceFileName", Context.MODE_PRIVATE)
            val revisionString = pref.getString("PoolsRevisionKey", "0-0")
            return UUID.fromString(revisionString ?: "0-0")
        }

    fun getPool(id: String): Conversation? {
        return pools[id]
    }

    fun requestPoolsRead() {
        sendTask(SQLiteThread.Task.READ_POOLS)
    }

    fun resetRevision() {
        val resetRevision = UUID.fromString("0-0")
        saveRevision(resetRevision)
    }

    /**
     * Unknown ids are ignored; a known pool is refreshed, queued for writing and shown in a popup.
     */
    fun savePool(poolId: String) {
        val pool = getPool(poolId)
        pool?.let {
            it.refresh()

            sendTask(SQLiteThread.Task.WRITE_POOL, it)

            App.showPopup(it)
        }
    }

    fun getPoolList(): List<Conversation> {
        return pools.values.toList()
    }

    /**
     * Builds a new map from the server list and copies wins, losses and draws from the old pool
     * with the same id, so stats survive a replace. An entry whose Conversation constructor throws
     * JSONException is logged and left out. The full write is queued after the new map is in
     * place, so WRITE_POOLS saves the new set.
     */
    fun replacePools(poolList: PoolList) {
        val oldPools = pools
        val newPools = LinkedHashMap<String, Conversation>()

        for (poolEntry in poolList.entries) {
            try {
                val pool = Conversation(poolEntry)
                val oldPool = oldPools[poolEntry.id]
                if (oldPool != null) {
                    pool.wins = oldPool.wins
                    pool.losses = oldPool.losses
                    pool.draws = oldPool.draws
                }
                newPools[pool.id] = pool
            } catch (e: JSONException) {
                Logger2.logError(e, "Exception during parsing list of Pools. Pool Id: " + poolEntry.id)
            }
        }
        pools = newPools

        val revision = App.toUuid(poolList.version)
        saveRevision(revision)
        sendTask(SQLiteThread.Task.WRITE_POOLS)
    }

    fun invalidatePool(poolId: String) {
        val pool = getPool(poolId)
        pool?.let {
            it.reset()

            sendTask(SQLiteThread.Task.WRITE_POOL, it)

            App.showPopup(it)
        }
    }

    /**
     * Draws are left as they were.
     */
    fun updatePoolStats(poolId: String, wins: Int, losses: Int) {
        val pool = pools[poolId]
        pool?.let {
            it.wins = wins
            it.losses = losses
            sendTask(SQLiteThread.Task.WRITE_POOL, it)
        }
    }

    /**
     * The task ordinal becomes the message's what value, matched again in handleMessage; with no
     * handler on SQLiteThread, the task is dropped.
     */
    fun sendTask(task: SQLiteThread.Task, dataObject: Any? = null) {
        if (dataObject == null) {
            SQLiteThread.instance.handler?.obtainMessage(task.ordinal)?.sendToTarget()
        } else {
            SQLiteThread.instance.handler?.obtainMessage(task.ordinal, dataObject)?.sendToTarget()
        }
    }

    /**
     * Returns true after handling one of the three pool tasks and false for any other what value.
     */
    fun handleMessage(m: Message): Boolean {
        when {
            m.what == SQLiteThread.Task.READ_POOLS.ordinal -> {
                // Loads on this thread, but the map is replaced on the main thread by the posted
                // task.
                val pools = PoolTable.loadPools()
                App.mainHandler.post(PoolRefreshTask(pools))
            }

            m.what == SQLiteThread.Task.WRITE_POOL.ordinal -> {
                PoolTable.insertPool(m.obj as Conversation)
            }

            m.what == SQLiteThread.Task.WRITE_POOLS.ordinal -> {
                PoolTable.savePools(pools.values.toList())
            }

            else -> {
                return false
            }
        }

        return true
    }

    private fun saveRevision(revision: UUID) {
        val editor = App.context.getSharedPreferences("PoolsSharedPreferenceFileName", Context.MODE_PRIVATE).edit()
        editor.putString("PoolsRevisionKey", revision.toString())
        editor.apply()
    }

    /**
     * Replaces the map with the loaded pools in list order, and a later entry with the same id
     * overwrites an earlier one. Afterwards any stored revision other than "0-0" is reset.
     */
    class PoolRefreshTask constructor(val pools: List<Conversation>) : Runnable {
        override fun run() {
            val newPools = LinkedHashMap<String, Conversation>()
            for (pool in pools) {
                newPools[pool.id] = pool
            }
            PoolRepository.pools = newPools
            if (revision != UUID.fromString("0-0")) {
                resetRevision()
            }
        }
    }
}
