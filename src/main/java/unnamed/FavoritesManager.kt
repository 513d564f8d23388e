package unnamed

import android.os.Message
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import plato.lib.common.UUID

/**
 * Keeps the favourites (table fav, through FavoritesStore). The work runs on the SQLiteThread as
 * the ADD_TO_FAVORITE, IS_FAVORITE, LOAD_FAVORITES and REMOVE_FROM_FAVORITE tasks; callbacks run on
 * the main thread through App.mainHandler.
 */
object FavoritesManager {
    val instance: FavoritesManager get() = this

    data class FavoriteRequest(val target: MessageTarget, val onDone: (Boolean) -> Unit)
    data class LoadFavoritesRequest(val initial: Boolean, val onLoaded: (List<MessageTarget>) -> Unit)

    // The list last loaded from the table, handed out at once by getFavorites.
    private var favorites: List<MessageTarget> = ArrayList()

    // Observers of one target's favourite state, told on every later add or remove of it until
    // they stop observing.
    private val observers = ArrayList<Pair<MessageTarget, (Boolean) -> Unit>>()

    fun getFavorites(): List<MessageTarget> = favorites

    /**
     * Kind 1 for an individual, 3 for a private group, 2 for any other group.
     */
    fun targetOf(addressee: Addressee): MessageTarget = when (addressee) {
        is Individual -> MessageTarget.forUser(addressee.id)
        is PrivateGroup -> MessageTarget.forPrivateGroup(addressee.id)
        else -> MessageTarget.forGroup(addressee.id)
    }

    fun addFavorite(addressee: Addressee, onAdded: () -> Unit) {
        SQLiteThread.instance.sendTask(SQLiteThread.Task.ADD_TO_FAVORITE, FavoriteRequest(targetOf(addressee)) { onAdded() })
    }

    fun removeFavorite(addressee: Addressee, onRemoved: () -> Unit) {
        SQLiteThread.instance.sendTask(SQLiteThread.Task.REMOVE_FROM_FAVORITE, FavoriteRequest(targetOf(addressee)) { onRemoved() })
    }

    fun checkFavorite(addressee: Addressee, onChecked: (Boolean) -> Unit) {
        SQLiteThread.instance.sendTask(SQLiteThread.Task.IS_FAVORITE, FavoriteRequest(targetOf(addressee), onChecked))
    }

    /**
     * Tells the current state now, then again whenever this addressee is added or removed here.
     */
    fun observeFavorite(addressee: Addressee, onChanged: (Boolean) -> Unit) {
        synchronized(observers) { observers.add(Pair(targetOf(addressee), onChanged)) }
        checkFavorite(addressee, onChanged)
    }

    /** Ends an observeFavorite: onChanged is told no more. */
    fun stopObserving(onChanged: (Boolean) -> Unit) {
        synchronized(observers) { observers.removeAll { it.second === onChanged } }
    }

    /**
     * Reads the table again; each target gets its addressee (kinds 1 to 3) before the list is kept
     * and handed to onLoaded.
     */
    fun loadFavorites(initial: Boolean, onLoaded: (List<MessageTarget>) -> Unit) {
        SQLiteThread.instance.sendTask(SQLiteThread.Task.LOAD_FAVORITES, LoadFavoritesRequest(initial, onLoaded))
    }

    private fun notifyObservers(target: MessageTarget, isFavorite: Boolean) {
        val matching = synchronized(observers) {
            observers.filter { it.first.kind == target.kind && it.first.key == target.key }
        }
        for (observer in matching) observer.second(isFavorite)
    }

    private fun resolve(target: MessageTarget): MessageTarget {
        when (target.kind) {
            1 -> target.addressee = LocalData.loadIndividual(UUID.fromString(target.key))
            // A room is kept in the rooms table (pg), any other group in t5.
            2 -> target.addressee = PublicGroupDao.findGroup(UUID.fromString(target.key))
                    .takeUnless { PublicGroupDao.isBlankTemplate(it) } ?: LocalData.loadGroup(UUID.fromString(target.key))
            3 -> target.addressee = GroupManager.instance.findPrivateGroup(null, target.key)
        }
        return target
    }

    fun handleMessage(m: Message): Boolean {
        // Tasks are matched by enum ordinal in Message.what.
        when (m.what) {
            SQLiteThread.Task.ADD_TO_FAVORITE.ordinal -> {
                val request = m.obj as FavoriteRequest
                FavoritesStore.save(request.target)
                App.mainHandler.post {
                    request.onDone(true)
                    notifyObservers(request.target, true)
                }
                return true
            }

            SQLiteThread.Task.REMOVE_FROM_FAVORITE.ordinal -> {
                val request = m.obj as FavoriteRequest
                FavoritesStore.delete(request.target)
                App.mainHandler.post {
                    request.onDone(false)
                    notifyObservers(request.target, false)
                }
                return true
            }

            SQLiteThread.Task.IS_FAVORITE.ordinal -> {
                val request = m.obj as FavoriteRequest
                val isFavorite = FavoritesStore.exists(request.target)
                App.mainHandler.post { request.onDone(isFavorite) }
                return true
            }

            SQLiteThread.Task.LOAD_FAVORITES.ordinal -> {
                val request = m.obj as LoadFavoritesRequest
                val loaded = FavoritesStore.getAll().map { resolve(it) }
                App.mainHandler.post {
                    favorites = loaded
                    request.onLoaded(loaded)
                }
                return true
            }
        }
        // False leaves messages not listed here for other handlers.
        return false
    }
}
