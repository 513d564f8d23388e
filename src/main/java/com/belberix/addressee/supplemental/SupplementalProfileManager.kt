/*
 * Keeps a local database copy of supplemental profiles in step with the network. Callers post
 * requests as Messages to the SQLite thread, keyed by Task ordinal, and handleMessage carries them
 * out there. Results are posted back to the main handler. A load first hands back the local copy,
 * then fetches online and either saves the fresh profile or deletes the stale local one.
 */
package com.belberix.addressee.supplemental

import android.os.Message

import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.network.NetworkUtils

import plato.lib.common.UUID

import unnamed.ProfileInfo
import unnamed.SupplProfileDao

object SupplementalProfileManager {
    data class GetProfileRequest(val userId: plato.lib.common.UUID, val onReady: Function1<ProfileInfo?, Unit>);
    data class DeleteProfileRequest(val userId: plato.lib.common.UUID, val wasDeleted: Function0<Unit>);

    fun loadProfile(userId: plato.lib.common.UUID, onLoaded: Function1<ProfileInfo?, Unit>) {
        // onLoaded may run up to twice: first with the local copy or null from the main thread,
        // then with the network result or null.
        sendTask(SQLiteThread.Task.GET_SUPPLEMENTAL_PROFILE, GetProfileRequest(userId) { profileInfo ->
            onLoaded(profileInfo) // show local profile (if exists)
            // load online, and update local
            val version: plato.lib.common.UUID = profileInfo?.version ?: UUID.randomUUID()
            NetworkUtils.instance.fetchSupplementalProfile(userId, version,
                    { supplementalProfile ->
                        sendTask(SQLiteThread.Task.UPSERT_SUPPLEMENTAL_PROFILE, supplementalProfile)
                        onLoaded(supplementalProfile)
                    }, { sendTask(SQLiteThread.Task.DELETE_SUPPLEMENTAL_PROFILE,
                                    DeleteProfileRequest(userId, { onLoaded(null) }))
                });
        })
    }

    /**
     * Of the three callbacks, both the first and the second end in onSuccess. The first saves the
     * returned profile locally, while the second deletes the caller's own local profile, keyed by
     * App.me.id. Only the third reports an error.
     */
    fun setNewBio(bio: String, onSuccess: Function0<Unit>, onError: Function1<String?, Unit>) {
        NetworkUtils.instance.upsertProfile(bio,
                { supplementalProfile ->
                    sendTask(SQLiteThread.Task.UPSERT_SUPPLEMENTAL_PROFILE, supplementalProfile)
                    onSuccess()
                }, {
                    sendTask(SQLiteThread.Task.DELETE_SUPPLEMENTAL_PROFILE,
                            DeleteProfileRequest(App.me.id, {}))
                    onSuccess()
                }, { onError(it) });
    }

    private fun sendTask(task: SQLiteThread.Task, o: Any?) {
        // If the SQLite thread has no handler yet, the task is dropped silently and its callbacks
        // never run.
        SQLiteThread.instance.handler?.obtainMessage(task.ordinal, o)?.sendToTarget()
    }

    /**
     * Runs on the SQLite thread and returns true only for the three supplemental tasks, so other
     * handlers can process everything else. m.obj must match the type each task expects, or the
     * cast throws.
     */
    fun handleMessage(m: Message): Boolean {
        when (m.what) {
            SQLiteThread.Task.GET_SUPPLEMENTAL_PROFILE.ordinal -> {
                val request = m.obj as GetProfileRequest
                val profile = SupplProfileDao.load(request.userId)
                // The DAO read happens here on the SQLite thread, and the callback is moved to the
                // main thread.
                App.mainHandler.post { request.onReady(profile) }
                return true
            }

            SQLiteThread.Task.UPSERT_SUPPLEMENTAL_PROFILE.ordinal -> {
                val profile = m.obj as ProfileInfo // arg (the profile)
                SupplProfileDao.save(profile)
                return true
            }

            SQLiteThread.Task.DELETE_SUPPLEMENTAL_PROFILE.ordinal -> {
                val request = m.obj as DeleteProfileRequest
                // wasDeleted runs only when the DAO reports a removal, so deleting an absent
                // profile invokes no callback.
                if (SupplProfileDao.delete(request.userId))
                    App.mainHandler.post { request.wasDeleted() }
                return true
            }
        }
        return false
    }
}
