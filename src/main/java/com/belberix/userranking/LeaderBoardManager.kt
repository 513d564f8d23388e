/*
 * Fetches leaderboards, pool boards and single-user ranks over the network. Each reply becomes a
 * LeaderBoard or RankingEntry, is queued for storage through RankingDAO, and is then passed to the
 * caller's lambda. Each request sends a version taken from the caller's local copy, or a random
 * UUID when there is none. Storage is only queued, so the callbacks can run before the saved data
 * is readable. Errors come back as strings, and a null message becomes an empty one.
 */
package com.belberix.userranking

import com.belberix.App
import com.belberix.levels.LevelManager
import com.belberix.levels.LevelsDAO
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import plato.lib.common.UUID
import unnamed.SuccessReply
import unnamed.GameCatalog
import unnamed.ItemMessage
import unnamed.LeaderBoard
import unnamed.PoolEvent
import unnamed.PoolListMessage
import unnamed.RankingEntry
import unnamed.StringValueMessage

object LeaderBoardManager {

    /**
     * Gives the leaderboard listener an empty onNone, so a none reply calls neither of the
     * caller's lambdas.
     */
    interface RankingCallback : NetworkUtils.CustomRankingsListener {
        override fun onNone() {}
    }

    fun requestPoolBoard(gameId: String, poolId: String,
                         localLeaderBoard: LeaderBoard?,
                         onLeaderBoard: (LeaderBoard) -> Unit,
                         onUnexpectedResult: (String) -> Unit)
    {
        val version = if (localLeaderBoard != null) { UUID.fromString(localLeaderBoard.version) } else { UUID.randomUUID() }
        Network.sendNamedUuid(poolId, version, object : Network.Request.Callback() {
            // Three outcomes: a PoolListMessage is stored and delivered, a SuccessReply calls
            // nothing, and anything else goes to onUnexpectedResult.
            override fun onReply(result: PoolEvent) {
                if (result is PoolListMessage) {
                    val board = LeaderBoard(gameId, result)
                    RankingDAO.updateBoard(board)

                    onLeaderBoard(board)
                } else if (result !is SuccessReply) {
                    if (result is StringValueMessage) {
                        // A StringValueMessage passes its own text, or an empty string if that
                        // text is null.
                        onUnexpectedResult(result.stringValue ?: "")
                    } else {
                        onUnexpectedResult("Unexpected result: $result")
                    }
                }
            }
        })
    }

    fun requestLeaderBoard(localLeaderBoard: LeaderBoard?,
                           gameId: String, boardId: String, offset: Int,
                           onLeaderBoard: (LeaderBoard) -> Unit,
                           onException: (String) -> Unit)
    {
        val version = if (localLeaderBoard != null) { UUID.fromString(localLeaderBoard.version) } else { UUID.randomUUID() }

        val lb = object : RankingCallback {
            override fun onError(result: String?) {
                onException(result ?: "")
            }

            override fun onRankings(customRankings: ItemMessage) {
                val state = customRankings.gameState

                // Only the first game in the reply is used; an empty list is reported through
                // onException.
                if (state.games.isNotEmpty())
                {
                    val gameUpdateMessage: GameCatalog = state.games.first()

                    val board = LeaderBoard(gameId, gameUpdateMessage)
                    RankingDAO.updateBoard(board)

                    onLeaderBoard(board)
                }
                else {
                    onException("getCustomBoard returned empty Array[POOP.CustomRankingBoards]")
                }
            }
        }

        // Unlike requestCustomRank, this passes null for the user list and forwards the caller's
        // offset.
        NetworkUtils.instance.sendGameUpdate(gameId, 20, version, boardId, null, offset, lb)
    }

    fun requestCustomRank(userId: UUID, gameId: String, boardId: String,
                          localRank: RankingEntry?,
                          onCustomRank: (RankingEntry?) -> Unit,
                          onCustomRankError: (String) -> Unit)
    {
        val version = if (localRank != null) { UUID.fromString(localRank.getVersion()) } else { UUID.randomUUID() }
        // The reply is stored locally only when userId matches App.me.id.
        val customListener = asCustomUserRankingListener(gameId, boardId, userId.equals(App.me.id), onCustomRank, onCustomRankError)
        NetworkUtils.instance.sendGameUpdate(gameId, 1, version, boardId, listOf(userId), 0, customListener)
    }

    /**
     * Maps each reply to onCustomRank: no games, no items, or a none reply all give null, and only
     * the first item of the first game becomes the RankingEntry.
     */
    fun asCustomUserRankingListener(gameId: String, boardId: String, isCurrentUser: Boolean,
                                    onCustomRank: (RankingEntry?) -> Unit,
                                    onCustomRankError: (String) -> Unit)
            : NetworkUtils.CustomRankingsListener
    {
        return object : NetworkUtils.CustomRankingsListener {
            override fun onRankings(customRankings: ItemMessage) {
                val state = customRankings.gameState

                if (state.games.isNotEmpty())
                {
                    val gameUpdateMessage: GameCatalog = state.games.first()
                    val version = App.toUuid(gameUpdateMessage.version)

                    if (gameUpdateMessage.items.isNotEmpty()) {
                        val board = RankingEntry(gameId, boardId, version, gameUpdateMessage.items.first())

                        // For the current user the rank is queued for storage and also written to
                        // the game stat item, and LevelManager is told once that update calls
                        // back. Other users' ranks are passed on without being stored.
                        if (isCurrentUser)
                        {
                            RankingDAO.updateCustomPlayerRank(board, null)

                            LevelsDAO.updateGameStatItemRank(gameId, board) {
                                LevelManager.instance.onGameStatItemChange(gameId)
                            }
                        }

                        // Called at once, without waiting for either write to finish.
                        onCustomRank(board)
                    } else {
                        onCustomRank(null)
                    }
                }
                else {
                    onCustomRank(null)
                }
            }

            override fun onNone() {
                onCustomRank(null)
            }

            override fun onError(result: String?) {
                onCustomRankError(result ?: "")
            }

        }
    }
}
