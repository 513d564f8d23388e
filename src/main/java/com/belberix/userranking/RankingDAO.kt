/*
 * Reads and writes LeaderBoard and RankingEntry objects in Realm. Writes are wrapped in a
 * transaction and posted to the RealmData thread. Queries run at once on the Realm the caller
 * passes, filtering on gameId and, for ranks, also on the user.
 */
package com.belberix.userranking

import com.belberix.realm.RealmData
import plato.lib.common.UUID
import unnamed.LeaderBoard
import unnamed.RankingEntry
import io.realm.Realm

object RankingDAO
{
    // The write is queued on the RealmData thread, not run here, so it finishes after this returns.
    fun updateBoard(leaderBoard: LeaderBoard)
    {
        val data = RealmData.RealmTask({ realm ->
            realm.executeTransaction { r -> r.insertOrUpdate(leaderBoard) }
        })

        RealmData.postToRealmThread(data)
    }

    fun queryBoards(realm: Realm, gameId: String): List<LeaderBoard> {
        val query = realm.where(LeaderBoard::class.java)
        query.equalTo("gameId", gameId)
        // The results belong to the passed Realm and should be read on its thread.
        return query.findAll()
    }

    fun queryCustomPlayerRanks(realm: Realm, gameId: String, userId: UUID): List<RankingEntry>
    {
        val query = realm.where(RankingEntry::class.java)
        query.equalTo("gameId", gameId)

        query.and()
        // The user id is matched by its toString form, so stored entries must hold the same text.
        query.equalTo("userId", userId.toString())

        return query.findAll()
    }

    fun updateCustomPlayerRank(rank: RankingEntry, callback: (() -> Unit)? = null)
    {
        val data = RealmData.RealmTask({ realm ->
            realm.executeTransaction { r -> r.insertOrUpdate(rank) }
        }, callback)

        RealmData.postToRealmThread(data)
    }
}
