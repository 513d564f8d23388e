/*
 * Keeps one player's stats for one game: counters plus two JSON strings, poolInfo keyed by pool id
 * and customInfo holding a boardIds object keyed by board id. Setters rebuild the whole string
 * each time, while readers reparse it on every call through the two Json properties. An empty
 * string stands for no data, and the has methods check for it before parsing. setGameId and
 * withExperience return this for chaining, and clone copies every field into a fresh instance.
 */
package unnamed

import org.json.JSONObject

open class GameStats : BaseMessage(), Cloneable, GameStatsInfo {
    override var gameIdValue: String? = null  // The id of the game whose stats are being tracked
    override var experience: Long = 0  // how much experience has this player gained in the game
    override var played: Long = -1  // how many games have played
    override var won: Long = -1  // of played, how many did they win?
    override var draws: Long = -1  // how many draws have they had?
    override var poolInfo = ""  // JSON blob holding elo and rank per pool id
    override var customInfo = ""  // JSON blob holding rank and score per board id under "boardIds"
    /**
     * Parsed anew on each read, so edits to the returned object are not kept unless written back;
     * org.json throws JSONException for an empty or malformed string.
     */
    val customInfoJson: JSONObject
        get() = JSONObject(customInfo)
    val poolInfoJson: JSONObject
        get() = JSONObject(poolInfo)
    /**
     * Throws until setGameId or a direct write gives gameIdValue a value, so toString and clone
     * also throw on a fresh instance.
     */
    val gameId: String
        get() = gameIdValue ?: throw UninitializedPropertyAccessException("lateinit property gameId has not been initialized")

    /*
    {
        "<poolId>": {
            <elo>: 12,
            <rank>: 13
        }
    }
    */
    fun setPoolRank(poolId: String, elo: Int, rank: Int) {
        val pool = JSONObject()
        pool.put("elo", elo)
        pool.put("rank", rank)
        // An empty string cannot be parsed, so a new object is started; otherwise the existing
        // pools are kept and only the entry for poolId is replaced.
        poolInfo = if (poolInfo.isEmpty()) {
            JSONObject()
                    .put(poolId, pool)
                    .toString()
        } else {
            poolInfoJson
                    .put(poolId, pool)
                    .toString()
        }
    }

    /*
	{
	  "boardIds": {
	 	"<boardId>": {
			<rank>: 12,
			<score>: 12
	 	}
	    }
	}
	*/
    fun setBoardInfo(boardId: String, rank: Long, score: Long) {
        val board = JSONObject()
        board.put("rank", rank)
        board.put("score", score)
        // Reuses the existing boardIds object when present, so earlier boards survive; the put
        // below writes it back under the same key.
        val boardIds = if (customInfo.isEmpty()) JSONObject() else customInfoJson.optJSONObject("boardIds") ?: JSONObject()
        boardIds.put(boardId, board)
        customInfo = if (customInfo.isEmpty()) {
            JSONObject()
                    .put("boardIds", boardIds)
                    .toString()
        } else {
            customInfoJson
                    .put("boardIds", boardIds)
                    .toString()
        }
    }

    override fun toString(): String {
        return "GameId: " + gameId +
                ", Experience: " + experience +
                ", Played: " + played +
                ", Won: " + won +
                ", " + "Draws: " + draws +
                ", PoolInfo: " + poolInfo +
                ", CustomInfo: " + customInfo
    }

    fun hasPool(poolId: String): Boolean {
        return (poolInfo.isNotEmpty() && poolInfoJson.has(poolId))
    }

    fun getPoolElo(poolId: String): Int {
        // A missing pool or elo gives -1; the right side reads from a fresh empty object, so it is
        // always -1 as well.
        return poolInfoJson.optJSONObject(poolId)?.optInt("elo", -1) ?: JSONObject().optInt("elo", -1)
    }

    fun getBoardRank(boardId: String): Long {
        return customInfoJson.optJSONObject("boardIds")?.optJSONObject(boardId)?.optLong("rank", -1L)
                ?: JSONObject().optLong("rank", -1L)
    }

    fun getPoolRank(poolId: String): Int {
        return poolInfoJson.optJSONObject(poolId)?.optInt("rank", -1) ?: JSONObject().optInt("rank", -1)
    }

    fun getBoardScore(boardId: String): Long {
        return customInfoJson.optJSONObject("boardIds")?.optJSONObject(boardId)?.optLong("score", -1L)
                ?: JSONObject().optLong("score", -1L)
    }

    fun setGameId(gameId: String): GameStats {
        gameIdValue = gameId
        return this
    }

    fun withExperience(experience: Long): GameStats {
        this.experience = experience
        return this
    }

    fun hasBoardId(boardId: String): Boolean {
        if (customInfo.isEmpty()) {
            return false
        }
        val customInfo = this.customInfoJson
        return if (customInfo.has("boardIds")) {
            customInfo.getJSONObject("boardIds").has(boardId)
        } else false
    }

    public override fun clone(): GameStats {
        val info = GameStats()
        // Reads through gameId rather than gameIdValue, so cloning without an id throws.
        info.gameIdValue = this.gameId
        info.experience = experience
        info.played = played
        info.won = won
        info.draws = draws
        info.poolInfo = poolInfo
        info.customInfo = customInfo
        return info
    }
}
