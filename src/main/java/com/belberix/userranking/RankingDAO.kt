package com.belberix.userranking

import com.belberix.realm.RealmData
import plato.lib.common.UUID
import unnamed.LeaderBoard
import unnamed.RankingEntry
import unnamed.Realm

object RankingDAO
{
    // The write is queued on RealmData.store, not run here, so it finishes after this returns.
    fun updateBoard(leaderBoard: LeaderBoard)
    {
        val data = RealmData.RealmTask({ realm ->
            realm.a { r -> r.e(leaderBoard) }
        })

        RealmData.store.enqueue(data)
    }

    // The query runs on the realm the caller supplies, so the caller owns that instance.
    fun queryBoards(realm: Realm, gameId: String): List<LeaderBoard> {
        val query = realm.where(LeaderBoard::class.java)
        query.a("gameId", gameId)
        return query.findAll()
    }

    fun queryCustomPlayerRanks(realm: Realm, gameId: String, userId: UUID): List<RankingEntry>
    {
        val query = realm.where(RankingEntry::class.java)
        query.a("gameId", gameId)

        query.b()
        // userId is stored and matched in its string form.
        query.a("userId", userId.toString())

        return query.findAll()
    }

    fun updateCustomPlayerRank(rank: RankingEntry, callback: (() -> Unit)? = null)
    {
        val data = RealmData.RealmTask({ realm ->
            realm.a { r -> r.e(rank) }
        }, callback)

        RealmData.store.enqueue(data)
    }
}
