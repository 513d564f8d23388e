/*
 * Requests the current user's game stats for a whole game or a single pool and writes the result
 * into LevelsDAO. Once the DAO signals completion, the game's stat items are reloaded against the
 * current pool list. Each reloaded item is dispatched as a PROFILE_READY_ITEM event. Network
 * failures are only logged as warnings and are not retried.
 */
package com.belberix.levels

import com.belberix.App
import com.belberix.event.EventObservable
import com.belberix.network.NetworkUtils
import unnamed.ItemEvent
import unnamed.GameType
import unnamed.LogDispatcher
import unnamed.PoolRepository
import unnamed.ProfileSyncMessage

object LevelManager {
    val instance: LevelManager get() = this

    fun fetchGameStats(gameType: GameType) {
        // A null pool id selects game-wide stats; the listener is keyed by the game id alone.
        NetworkUtils.instance.fetchGameStats(App.me.id, gameType, null, asPrivateUserGameStatsListener(gameType.id))
    }

    fun onGameStatItemChange(gameId: String) {
        // The pool list is read when this runs, and each loaded item is dispatched as its own
        // event.
        LevelThread.loadGameStatItems(gameId, PoolRepository.instance.getPoolList()) {
            item -> EventObservable.dispatchEvent(EventObservable.Event.PROFILE_READY_ITEM, ItemEvent(item))
        }
    }

    fun asPrivateUserGameStatsListener(gameId: String): NetworkUtils.GameStatsListener {
        return object: NetworkUtils.GameStatsListener {
            override fun onStats(event: ProfileSyncMessage) {
                // The reload starts only inside the DAO's completion callback, so it sees the
                // stored stats.
                LevelsDAO.updateGameStatItem(gameId, event) {
                    onGameStatItemChange(gameId)
                }
            }

            override fun onError(errorMessage: String?) {
                LogDispatcher.logWarning("Could not fetch GameStats for game: $gameId, $errorMessage", "error")
            }
        }
    }

    fun fetchPoolStats(gameType: GameType, poolId: String) {
        NetworkUtils.instance.fetchGameStats(App.me.id, gameType, poolId, asPrivateUserGameStatsListener(gameType.id, poolId))
    }

    /**
     * Like the single-argument overload, but it stores the stats in one pool; the reload still
     * covers every item of the game, not just that pool.
     */
    fun asPrivateUserGameStatsListener(gameId: String, poolId: String): NetworkUtils.GameStatsListener {
        return object: NetworkUtils.GameStatsListener {
            override fun onStats(event: ProfileSyncMessage) {
                LevelsDAO.updateGameStatItemInPool(gameId, poolId, event) {
                    onGameStatItemChange(gameId)
                }
            }

            override fun onError(errorMessage: String?) {
                LogDispatcher.logWarning("Could not fetch PoolData for game $gameId, pool: $poolId, $errorMessage", "error")
            }
        }
    }
}
