/*
 * Maps game ids to their stats and level tiers in Realm. Lookups run at once on the Realm the
 * caller passes in. Updates are queued on the RealmData thread, run in one transaction, and then
 * hand the callback to the task. A game id is linked to its tiers through its GameBoard row:
 * LevelTier rows whose "index" equals that board id belong to the game. Level lookups that find no
 * direct match fall back to findActiveLevelEntry, which picks either the fixed-level tier or the
 * highest tier.
 */
package com.belberix.levels

import com.belberix.iap.Inventory
import com.belberix.realm.RealmData
import io.realm.RealmQuery
import java.util.Comparator
import plato.lib.common.UUID
import unnamed.GameBoard
import unnamed.GameStatItem
import unnamed.LevelTier
import unnamed.ProfileSyncMessage
import unnamed.RankingEntry
import unnamed.compareNullsFirst
import io.realm.Realm
import io.realm.RealmResults

object LevelsDAO {

    /**
     * Returns a live result of every stat row, tied to the given realm and its thread.
     */
    fun findAllGameStatItems(realm: Realm): RealmResults<GameStatItem> {
        return realm.where(GameStatItem::class.java).findAll()
    }

    /**
     * Gives the first row whose gameId matches, or null when there is none.
     */
    fun findGameStatItem(realm: Realm, gameId: String): GameStatItem? {
        return realm.where(GameStatItem::class.java).equalTo("gameId", gameId).findFirst()
    }

    /**
     * Resolves gameId to its GameBoard row's board id as a UUID. Returns null when no board exists
     * or its board id is null.
     */
    fun getGameUuid(realm: Realm, gameId: String): UUID? {
        var boardId: String? = realm.where(GameBoard::class.java).equalTo("gameId", gameId).findFirst()?.getBoardId()
        if (boardId != null) return UUID.fromString(boardId)
        return null
    }

    /**
     * Queued on the RealmData thread and run in one transaction; a row keyed by gameId is created first
     * when none exists.
     */
    fun updateGameStatItem(gameId: String, event: ProfileSyncMessage, callback: () -> Unit) {
        RealmData.postToRealmThread(RealmData.RealmTask({
            val realm: Realm = it
            realm.executeTransaction { innerRealm: Realm ->
                var gameStatItem: GameStatItem? = innerRealm.where(GameStatItem::class.java).equalTo("gameId", gameId).findFirst()
                if (gameStatItem == null) {
                    gameStatItem = GameStatItem()
                    gameStatItem.setGameId(gameId)
                    // copyToRealm returns the managed copy. The setters below must act on that
                    // copy, or the changes would not be saved by the transaction.
                    gameStatItem = innerRealm.copyToRealm(gameStatItem)!!
                }
                gameStatItem.played = event.createdAt
                gameStatItem.won = event.updatedAt
                gameStatItem.draws = event.expiresAt
            }
        }, callback))
    }

    /**
     * Does the same upsert and field copy as updateGameStatItem, and can also record a rank for
     * poolId.
     */
    fun updateGameStatItemInPool(gameId: String, poolId: String, event: ProfileSyncMessage, callback: () -> Unit) {
        RealmData.postToRealmThread(RealmData.RealmTask({
            val realm: Realm = it
            realm.executeTransaction { innerRealm: Realm ->
                var gameStatItem: GameStatItem? = innerRealm.where(GameStatItem::class.java).equalTo("gameId", gameId).findFirst()
                if (gameStatItem == null) {
                    gameStatItem = GameStatItem()
                    gameStatItem.setGameId(gameId)
                    gameStatItem = innerRealm.copyToRealm(gameStatItem)!!
                }
                gameStatItem.played = event.createdAt
                gameStatItem.won = event.updatedAt
                gameStatItem.draws = event.expiresAt

                // the pool rank is only stored when both values are set
                if (!(event.flags == -1L || event.sequence == Long.MIN_VALUE)) {
                    // Both Long values are narrowed with toInt before they are stored.
                    gameStatItem.setPoolRank(poolId, event.sequence.toInt(), event.flags.toInt())
                }
            }
        }, callback))
    }

    /**
     * Creates the stat row if it is missing, then overwrites its board info with the ranking
     * entry's board id, rank and score.
     */
    fun updateGameStatItemRank(gameId: String, rank: RankingEntry, callback: () -> Unit) {
        RealmData.postToRealmThread(RealmData.RealmTask({
            val realm: Realm = it
            realm.executeTransaction { innerRealm: Realm ->
                var gameStatItem: GameStatItem? = innerRealm.where(GameStatItem::class.java).equalTo("gameId", gameId).findFirst()
                if (gameStatItem == null) {
                    gameStatItem = GameStatItem()
                    gameStatItem.setGameId(gameId)
                    gameStatItem = innerRealm.copyToRealm(gameStatItem)!!
                }
                gameStatItem.setBoardInfo(rank.getBoardId(), rank.getRank(), rank.getScore())
            }
        }, callback))
    }

    /**
     * Scans the tiers of the game's board and returns the first one, in result order, whose level
     * reads exactly 9. Returns null when there is no board or no tier matches.
     */
    fun findLevelEntry(realm: Realm, gameId: String): LevelTier? {
        val uuid: UUID? = getGameUuid(realm, gameId)
        if (uuid != null) {
            realm.where(LevelTier::class.java).equalTo("index", uuid.toString()).findAll()?.forEach {
                val level: Long? = it.readLevel()
                if (level != null && level == 9L) return it
            }
        }
        return null
    }

    /**
     * When forceLatest is false and unlimited levels are not owned, the fixed-level lookup is
     * used. Otherwise the tier with the highest level wins.
     */
    fun findActiveLevelEntry(realm: Realm, gameId: String, forceLatest: Boolean = false): LevelTier? {
        // the latest available level is used when forced or when unlimited levels are owned
        if (!forceLatest && !Inventory.instance.hasUnlimitedLevels()) {
            return findLevelEntry(realm, gameId)
        } else {
            val uuid: UUID? = getGameUuid(realm, gameId)
            if (uuid != null) {
                val levels: RealmResults<LevelTier>? = realm.where(LevelTier::class.java).equalTo("index", uuid.toString()).findAll()
                if (levels != null) {
                    // The comparator gives a sorted copy in descending level order, so firstOrNull
                    // picks the highest level. It returns null when the board has no tiers.
                    val sorted: List<LevelTier> = levels.sortedWith(ReverseOrderComparator())
                    return sorted.firstOrNull()
                }
            }
            return null
        }
    }

    /**
     * First returns any tier of the game's board that contains this stat item. Failing that, it
     * returns the active tier, but only once the item's experience reaches that tier's minimum.
     */
    fun findLevelEntryForStat(realm: Realm, gameStatItem: GameStatItem, forceLatest: Boolean = false): LevelTier? {
        val uuid: UUID? = getGameUuid(realm, gameStatItem.gameId)

        if (uuid != null) {
            val levels: RealmResults<LevelTier>? = realm.where(LevelTier::class.java).equalTo("index", uuid.toString()).findAll()
            if (levels != null) {
                levels.forEach {
                    if (it.containsItem(gameStatItem)) {
                        return it
                    }
                }

                // look for latest level, if possible
                val activeLevel: LevelTier? = LevelsDAO.findActiveLevelEntry(realm, gameStatItem.gameId, forceLatest)
                if (activeLevel != null) {
                    val minXp: Long? = activeLevel.readMinXp()
                    // Example: the active tier's minimum is 500. Experience 600 returns the tier,
                    // while experience 400 gives null.
                    if (minXp != null && gameStatItem.experience >= minXp) return activeLevel
                }
            }
        }

        return null
    }

    fun findLevelEntryByXp(realm: Realm, gameId: String, experience: Long, forceLatest: Boolean = false): LevelTier? {
        val gameBoard: GameBoard? = realm.where(GameBoard::class.java).equalTo("gameId", gameId).findFirst()
        if (gameBoard != null) {
            val boardId: String? = gameBoard.getBoardId()
            if (boardId != null) {
                // The three conditions are joined, so a tier matches only when minXP <= experience
                // < maxXP.
                val r: RealmQuery<LevelTier> = realm.where(LevelTier::class.java).equalTo("index", boardId)
                r.and()
                r.lessThanOrEqualTo("minXP", experience)
                r.and()
                // Example: for a tier spanning 100 to 300, experience 100 and 299 match it, but
                // 300 does not and falls to the next tier or the fallback.
                r.greaterThan("maxXP", experience)
                val tier: LevelTier? = r.findFirst()
                if (tier != null) {
                    return tier
                } else {
                    // look for latest level, if possible
                    val activeLevel: LevelTier? = findActiveLevelEntry(realm, gameId, forceLatest)
                    if (activeLevel != null) {
                        val minXp: Long? = activeLevel.readMaxXp()
                        if (minXp != null && experience >= minXp) {
                            return activeLevel
                        }
                    }
                    return null
                }
            }
        }

        // no level found
        return null
    }

    /**
     * Returns the fraction of the current tier's XP span already earned. It returns null when
     * there is no board, no board id, or no usable XP bounds.
     */
    fun getXpProgress(realm: Realm, gameId: String, experience: Long): Float? {
        val gameBoard: GameBoard? = realm.where(GameBoard::class.java).equalTo("gameId", gameId).findFirst()
        if (gameBoard != null) {
            val boardId: String? = gameBoard.getBoardId()
            if (boardId != null) {
                val r: RealmQuery<LevelTier> = realm.where(LevelTier::class.java).equalTo("index", boardId)
                r.and()
                r.lessThanOrEqualTo("minXP", experience)
                r.and()
                r.greaterThan("maxXP", experience)
                val tier: LevelTier? = r.findFirst()
                if (tier != null) {
                    val minXp: Long? = tier.readMinXp()
                    if (minXp != null) {
                        val maxXp: Long? = tier.readMaxXp()
                        if (maxXp != null) {
                            // A tier is only found when minXP <= experience < maxXP, so the
                            // divisor is positive and the result lies in [0, 1). Example: min 100,
                            // max 300, experience 150 gives 50 / 200 = 0.25.
                            return (experience - minXp).toFloat() / (maxXp - minXp).toFloat()
                        }
                    }
                } else {
                    // look for latest level, if possible
                    val activeLevel: LevelTier? = RealmData.openRealm().use { l ->  findActiveLevelEntry(l, gameId) }
                    if (activeLevel != null) {
                        val maxXp: Long? = activeLevel.readMaxXp()
                        if (maxXp != null) {
                            return if (experience >= maxXp) 1.0f else 0.0f
                        }
                    }
                }
            }
        }

        // no level found
        return null
    }

    /**
     * Compares readLevel values with the arguments swapped, so sorting yields the reverse of
     * compareNullsFirst's order. Every element is cast to LevelTier.
     */
    private class ReverseOrderComparator<T> : Comparator<T> {
        override fun compare(o: T, o1: T): Int {
            return compareNullsFirst((o1 as LevelTier).readLevel(), (o as LevelTier).readLevel())
        }
    }

}
