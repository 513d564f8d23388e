/*
 * Holds one ranking row for a user on a board within a game, stored under a composite key that is
 * its Realm primary key. buildKey forms that key from gameId, boardId and userId. The with*
 * methods that change any of those three call refreshKey so the key stays in step, while the plain
 * setters do not. Each secondary constructor first runs the no-argument one for defaults, then
 * fills fields from a user state event, a player rank or a pool. clone copies every field into a
 * new instance.
 */
package unnamed

import com.belberix.App
import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID

open class RankingEntry : BaseMessage, Cloneable, RankingData {
    /**
     * Set to a fresh random UUID string by the no-argument constructor; withVersion can replace
     * it.
     */
    private lateinit var version: String
    /**
     * Rank and score both start at -1 from the no-argument constructor until a with or set call
     * replaces them.
     */
    private var rank: Long = 0

    private var score: Long = 0
    private lateinit var userId: String
    private var userProfile: ProfileData? = null

    private lateinit var boardId: String
    private lateinit var gameId: String
    /**
     * Realm primary key in the form gameId:boardId:userId, so entries with the same three ids
     * share one key.
     */
    @PrimaryKey
    private lateinit var key: String

    fun currentBoardId(): String {
        return getBoardId()
    }

    fun currentRank(): Long {
        return getRank()
    }

    fun currentScore(): Long {
        return getScore()
    }

    fun currentUserId(): String {
        return getUserId()
    }

    fun currentUserProfile(): ProfileData? {
        return getUserProfile()
    }

    fun currentVersion(): String {
        return getVersion()
    }

    override fun getBoardId(): String {
        return boardId
    }

    override fun getRank(): Long {
        return rank
    }

    override fun getScore(): Long {
        return score
    }

    override fun getUserId(): String {
        return userId
    }

    override fun getUserProfile(): ProfileData? {
        return userProfile
    }

    override fun getVersion(): String {
        return version
    }

    override fun getKey(): String {
        return key
    }

    override fun getGameId(): String {
        return gameId
    }

    /**
     * Stores the key as given without checking it against gameId, boardId and userId; refreshKey
     * rebuilds it from them.
     */
    override fun setKey(key: String) {
        this.key = key
    }

    override fun setBoardId(boardId: String) {
        this.boardId = boardId
    }

    override fun setGameId(gameId: String) {
        this.gameId = gameId
    }

    override fun setUserId(userId: String) {
        this.userId = userId
    }

    override fun setUserProfile(userProfile: ProfileData?) {
        this.userProfile = userProfile
    }

    override fun setRank(rank: Long) {
        this.rank = rank
    }

    override fun setScore(score: Long) {
        this.score = score
    }

    override fun setVersion(version: String) {
        this.version = version
    }

    /**
     * Example: gameId g1, boardId b2 and userId u3 give the key g1:b2:u3.
     */
    fun refreshKey() {
        setKey(buildKey(getGameId(), getBoardId(), getUserId()))
    }

    /**
     * The UUID is stored in its string form, and the key is rebuilt to include it.
     */
    fun withUserUuid(userId: UUID): RankingEntry {
        setUserId(userId.toString())
        refreshKey()
        return this
    }

    /**
     * Leaves the key alone, since the profile is not part of it; the same holds for withRank,
     * withScore and withVersion.
     */
    fun withUserProfile(userProfileRealm: ProfileData): RankingEntry {
        setUserProfile(userProfileRealm)
        return this
    }

    fun withRank(rank: Long): RankingEntry {
        setRank(rank)
        return this
    }

    fun withScore(score: Long): RankingEntry {
        setScore(score)
        return this
    }

    fun withBoardId(boardId: String): RankingEntry {
        setBoardId(boardId)
        refreshKey()
        return this
    }

    override fun toString(): String {
        return "Key: <" + getKey() + ">, " +
                "gameId: " + getGameId() + ", " +
                "rank: " + getRank() + ", " +
                "score: " + getScore() + ", " +
                "version: " + getVersion() + ", " +
                "userId: " + getUserId() + ", " +
                "UserProfile: " + getUserProfile()
    }

    fun withGameId(gameId: String): RankingEntry {
        this.setGameId(gameId)
        refreshKey()
        return this
    }

    fun withUserId(userId: String): RankingEntry {
        this.setUserId(userId)
        refreshKey()
        return this
    }

    fun withVersion(version: UUID): RankingEntry {
        this.setVersion(version.toString())
        return this
    }

    /**
     * Copies field by field, including the key as stored rather than rebuilt; the clone holds the
     * same profile object as the original.
     */
    public override fun clone(): RankingEntry {
        val rankingEntry: RankingEntry = RankingEntry()
        rankingEntry.setKey(this.getKey())
        rankingEntry.setBoardId(this.getBoardId())
        rankingEntry.setGameId(this.getGameId())
        rankingEntry.setUserId(this.getUserId())
        rankingEntry.setUserProfile(this.getUserProfile())
        rankingEntry.setRank(this.getRank())
        rankingEntry.setScore(this.getScore())
        rankingEntry.setVersion(this.getVersion())
        return rankingEntry
    }

    /**
     * Sets the defaults every other constructor starts from: rank and score of -1 and a random
     * version.
     */
    constructor() {
        if (this is Initializable) {
            (this as Initializable).initialize()
        }
        setBoardId("")
        setGameId("")
        setUserId("")
        setKey(buildKey(getGameId(), getBoardId(), getUserId()))
        setRank(-1)
        setScore(-1)
        val uuid: UUID = UUID.randomUUID()
        var uuidString: String = uuid.toString()
        setVersion(uuidString)
    }

    /**
     * The event's timestamp becomes the rank and its lastSeenTime the score; a profile is attached
     * only when the event carries one. The version passed in replaces the random one from this().
     */
    constructor(gameId: String, boardId: String, version: UUID, customRankingEntry: UserStateEvent) : this() {
        if (this is Initializable) {
            (this as Initializable).initialize()
        }
        withGameId(gameId)
        withBoardId(boardId)
        withUserUuid(App.toUuid(customRankingEntry.userId))
        buildKey(gameId, boardId, getUserId())
        val profile = customRankingEntry.profile
        if (profile != null) withUserProfile(ProfileData(customRankingEntry.userId, profile))
        withRank(customRankingEntry.timestamp)
        withScore(customRankingEntry.lastSeenTime)
        withVersion(version)
    }

    /**
     * Without a player, a random UUID is used as the user id, so the entry still gets a key of its
     * own; the version keeps the random value from this().
     */
    constructor(gameId: String, poolId: String, playerRank: PlayerRank) : this() {
        if (this is Initializable) {
            (this as Initializable).initialize()
        }
        withGameId(gameId)
        withBoardId(poolId)
        val member: GameMember? = playerRank.getPlayer()
        if (member != null) {
            withUserUuid(App.toUuid(member.userId))
        } else {
            withUserUuid(UUID.randomUUID())
        }
        buildKey(gameId, getBoardId(), getUserId())
        if (member != null) {
            withUserProfile(ProfileData(member.userId, member.userProfile))
        }
        withRank(playerRank.getRank())
        withScore(playerRank.getScore())
    }

    constructor(pool: Conversation) : this() {
        if (this is Initializable) {
            (this as Initializable).initialize()
        }
        withBoardId(pool.id)
        withGameId(pool.gameTypeId)
        // The pool holds no rank or score, so both keep the -1 set by this().
    }

    companion object {
        /**
         * Joins the three ids with colons in the order game, board, user.
         */
        fun buildKey(gameId: String, boardId: String, userId: String): String {
            return gameId + ":" + boardId + ":" + userId
        }
    }
}
