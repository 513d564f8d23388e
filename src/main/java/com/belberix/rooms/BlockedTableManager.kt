/*
 * Keeps an in-memory list of blocked session ids, loaded once from stored SessionBase rows, and
 * answers membership checks against it. block() writes a new SessionBase row on the realm thread.
 * Only in the completion callback does it drop the session from App.sessions, add the id to the
 * list and call onComplete.
 */
package com.belberix.rooms

import com.belberix.App
import com.belberix.realm.RealmData
import plato.lib.common.UUID
import unnamed.LogDispatcher
import unnamed.SessionBase

object BlockedTableManager {

    /**
     * Filled on first access, on whichever thread first calls isBlocked; after that only block()
     * adds entries.
     */
    private val blockedGroups : MutableList<String> by lazy {
        queryBlockedGroups()
    }

    fun isBlocked(psessionId : UUID?) : Boolean{
        return (psessionId.toString() in blockedGroups)
    }

    fun isNotBlocked(psessionId : UUID?) : Boolean{
        return !isBlocked(psessionId)
    }

    fun block(psessionId : UUID, onComplete : () -> Unit) {
        if(isBlocked(psessionId)){
            LogDispatcher.logWarning("Attempt to block table which is already blocked", "error")
            return
        }
        val stringSessionId = psessionId.toString()
        RealmData.postToRealmThread(RealmData.RealmTask({
            it.executeTransaction {
                val sessionBase = SessionBase().apply { this.psessionId = stringSessionId }
                it.copyToRealm(sessionBase)
            }
        }, {
            App.sessions.remove(psessionId)
            blockedGroups.add(stringSessionId)
            onComplete()
        }))
    }

    private fun queryBlockedGroups() : MutableList<String> {
        return RealmData.openRealm().use {
            it.where(SessionBase::class.java).findAll().map { it.psessionId }
        }.toMutableList()
    }
}
