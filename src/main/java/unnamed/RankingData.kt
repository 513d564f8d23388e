/*
 * Declares getter and setter pairs for a ranking entry's stored fields, so callers read and write
 * its board, game, user, rank, score, key and version through one interface.
 */
package unnamed

/** The stored fields of a ranking entry, as RankingEntry declares them. */
interface RankingData {
    fun getBoardId(): String
    fun getRank(): Long
    fun getScore(): Long
    fun getUserId(): String
    /**
     * The profile is nullable, so an entry can exist without one attached.
     */
    fun getUserProfile(): ProfileData?
    fun getVersion(): String
    fun getKey(): String
    fun getGameId(): String
    fun setKey(key: String)
    fun setBoardId(boardId: String)
    fun setGameId(gameId: String)
    fun setUserId(userId: String)
    fun setUserProfile(userProfile: ProfileData?)
    fun setRank(rank: Long)
    fun setScore(score: Long)
    fun setVersion(version: String)
}
