package unnamed

import com.belberix.game.type.GameTypeManager
import com.belberix.ui.adapter.ConversationsAdapter
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * A matchmaking pool (PoolList entry, table t9). Columns of t9: a id, b halfDollars, c playerLimit,
 * d joined, e title, f description, g iconUrl, h system, i gameTypeId, j priority.
 */
class Conversation(
    val id: String,
    var halfDollars: Int,
    var playerLimit: Int,
    var joined: Long,
    var title: String,
    var description: String,
    var iconUrl: String,
    var system: Boolean,
    var gameTypeId: String,
    var priority: Int
) : ConversationsAdapter.ListItem {
    /** A searching pool is listed among the conversations, by the time it was joined. */
    override val viewType: Int
        get() = ConversationsAdapter.ITEM_VIEW_TYPE_POOL_SEARCHING
    override val timestamp: Long
        get() = joined
    override val sortOrder: Int
        get() = 2

    /** Pools of a game type that shows Elo are rated. */
    val isRated: Boolean
        get() = GameTypeManager.getLatestGameType(gameTypeId)?.uiData?.showsElo ?: false

    var wins = 0
    var losses = 0
    var draws = 0

    /**
     * The entry's info is the pool's JSON, keyed by the t9 field names.
     */
    constructor(entry: VersionedItemsMessage.PoolListEntry) : this(entry.id, JSONObject(String(entry.info, Charset.forName("UTF-8"))))

    private constructor(id: String, json: JSONObject) : this(
        id,
        json.optInt("halfDollars", Int.MIN_VALUE),
        json.optInt("playerLimit", -1),
        json.optLong("joined", 0),
        json.getString("title"),
        json.optString("description"),
        json.optString("iconUrl"),
        json.optBoolean("system", false),
        json.getString("gameTypeId"),
        json.optInt("priority", Int.MAX_VALUE)
    )

    /**
     * Marks the pool as joined now (PoolIdMessage).
     */
    fun refresh() {
        joined = System.currentTimeMillis()
    }

    /**
     * Marks the pool as no longer joined (PoolIdPacket, failed match).
     */
    fun reset() {
        joined = 0
    }

    /**
     * A pool is active (searching) while it is joined; only then can it be removed, and a pool
     * not searched already can be joined.
     */
    fun isActive(): Boolean = joined != 0L

    fun isRemovable(): Boolean = isActive()

    fun isJoinable(): Boolean = !isActive()
}
