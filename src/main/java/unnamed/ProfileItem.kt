package unnamed

import com.belberix.game.type.GameTypeManager
import com.belberix.levels.LevelsDAO
import io.realm.Realm

/**
 * One game's row in a profile's level list, built by LevelThread from the game's stats and the
 * level curve stored for it.
 */
class ProfileItem(
    val gameTypeKey: String?,
    val gameType: GameType?,
    val level: Long?,
    val title: String?,
    val gamesPlayed: Long,
    val gamesWon: Long,
    val progress: Float?,
    val customScores: List<CustomScore>,
    val eloEntries: List<EloEntry>
) {
    /**
     * Items are merged and replaced per game.
     */
    val key: String?
        get() = gameTypeKey

    /** Rank and score on one of the game's leader boards. */
    class CustomScore(val id: String, val score: Long, val nativeRank: Long)

    /** Rating and rank in one matchmaking pool of the game; -1 ranking means unranked. */
    class EloEntry(val poolType: String?, val ranking: Int, val elo: Int)

    class Sorter {
        /**
         * Highest level first, then the most played.
         */
        fun sortProfileReady(items: List<ProfileItem>): List<ProfileItem> =
            items.sortedWith(compareByDescending<ProfileItem> { it.level ?: 0L }.thenByDescending { it.gamesPlayed })
    }

    companion object {
        val sorter = Sorter()

        /**
         * Items of games this client does not know are left out; the rest are sorted.
         */
        fun prepareForDisplay(items: List<ProfileItem>): List<ProfileItem> =
            sorter.sortProfileReady(items.filter { it.gameType != null })

        fun create(realm: Realm, stats: GameStats, pools: List<Conversation>): ProfileItem {
            val gameId = stats.gameId
            val gameType = GameTypeManager.getLatestGameType(gameId)
            val tier = LevelsDAO.findLevelEntryForStat(realm, stats)
            val customScores = gameType?.uiData?.leaderboards.orEmpty()
                .filter { stats.hasBoardId(it.id) }
                .map { CustomScore(it.id, stats.getBoardScore(it.id), stats.getBoardRank(it.id)) }
            val eloEntries = pools.filter { it.gameTypeId == gameId && stats.hasPool(it.id) }
                .map { EloEntry(it.title, stats.getPoolRank(it.id), stats.getPoolElo(it.id)) }
            return ProfileItem(gameId, gameType, tier?.readLevel(), tier?.readTitle(), stats.played, stats.won,
                LevelsDAO.getXpProgress(realm, gameId, stats.experience), customScores, eloEntries)
        }
    }
}
