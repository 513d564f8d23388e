/*
 * Stores one leaderboard of a game as a persisted record keyed by gameId and boardId, built from
 * either a GameCatalog event or a PoolListMessage. Both event constructors copy the identifiers,
 * title and marshalled version, then turn each event item into a RankingEntry. The setters for
 * gameId and boardId recompute the primary key, so key stays in step with those two fields
 * whenever they change through the setters.
 */
package unnamed

import com.belberix.App
import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID

open class GameRecord() : BaseMessage(), Cloneable, RecordFields {

    companion object {
        /**
         * For example, gameId "g1" and boardId "b2" give the key "g1:b2". A freshly created empty
         * record gets ":".
         */
        fun compositeKey(gameId: String, boardId: String): String = "$gameId:$boardId"
    }

    @PrimaryKey
    override var key: String = ""
    override var boardId: String = ""
    override var gameId: String = ""
    override var title: String = ""
    override var players: DimensionList<RankingEntry> = DimensionList()

    /**
     * This is only assigned through setVersion or clone. On a record built with the no-arg
     * constructor and never given a version, getVersionOrFail and clone throw
     * UninitializedPropertyAccessException.
     */
    override lateinit var version: String

    init {
        if (this is Initializable) initialize()
        updateKey()
    }

    constructor(
        gameId: String,
        event: GameCatalog
    ) : this() {
        if (this is Initializable) initialize()

        setGameId(gameId)
        setBoardId(event.id)
        setTitle(event.title)

        val version = App.marshalUUID(event.version)
        setVersion(version)

        val rankedUsers = event.items.map { item ->
            RankingEntry(gameId, event.id, version, item)
        }

        setPlayers(rankedUsers)
    }

    constructor(
        gameId: String,
        event: PoolListMessage
    ) : this() {
        if (this is Initializable) initialize()

        setGameId(gameId)
        setBoardId(event.poolId)
        // Inside this constructor gameId is the parameter and boardId is the property just set to
        // event.poolId, so the title equals the key.
        setTitle("$gameId:$boardId")

        val version = App.marshalUUID(event.version)
        setVersion(version)

        val rankedUsers = event.entries.map { entry ->
            RankingEntry(gameId, event.poolId, entry)
        }

        setPlayers(rankedUsers)
    }

    fun boardIdOrEmpty(): String = boardId

    fun getRankings(): DimensionList<RankingEntry> = players

    fun getVersionOrFail(): String = version

    fun isPlayersEmpty(): Boolean = players.isEmpty()

    fun updateKey() {
        key = compositeKey(gameId, boardId)
    }

    fun setVersion(version: UUID): GameRecord {
        this.version = version.toString()
        return this
    }

    fun setBoardId(boardId: String): GameRecord {
        this.boardId = boardId
        updateKey()
        return this
    }

    fun setTitle(title: String): GameRecord {
        this.title = title
        return this
    }

    fun setGameId(gameId: String): GameRecord {
        this.gameId = gameId
        updateKey()
        return this
    }

    fun setPlayers(rankedUsers: List<RankingEntry>): GameRecord {
        this.players.clear()
        this.players.addAll(rankedUsers)
        return this
    }

    public override fun clone(): GameRecord {
        val bo = GameRecord()
        bo.key = this.key
        bo.boardId = this.boardId
        bo.gameId = this.gameId
        bo.title = this.title
        bo.version = this.version
        // The copy gets a fresh players list, filled with each entry's clone() result rather than
        // the original entries.
        this.players.forEach { rankingEntry -> bo.players.add(rankingEntry.clone()) }
        return bo
    }

    override fun toString(): String {
        return "key: $key, gameId: $gameId, boardId: $boardId, title: $title"
    }
}
