/*
 * Keeps an in-memory list of discoverable game sessions in step with a database, doing the
 * database writes on the SQLite thread and sending the results back to the main handler. An
 * incoming packet is wrapped in a request and posted to the SQLite thread. There handleMessage
 * deletes the replaced and stale rows, upserts the new sessions and reloads them all. The
 * request's callback then swaps the list on the main thread and fires an update event. After
 * start, a cleanup pass runs every 500 ms and removes sessions nobody is seated in once they are
 * older than 2000 ms, using the same post-and-callback path.
 */
package com.belberix.game.discoverable

import android.os.Message
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.event.EventObservable
import plato.lib.common.UUID
import unnamed.DiscoverableGameContext
import unnamed.GameListPacket
import unnamed.GameSession
import unnamed.LogDispatcher
import unnamed.VersionId

object DiscoverableGamesManager {
  /**
   * Last timestamp handed out to a session with no known start time, so these values stay strictly
   * increasing.
   */
  private var lastTimestamp = 0L

  private var games: List<GameSession> = listOf()
  /**
   * First-seen time in milliseconds for each session with no seated players; the cleanup pass
   * removes entries once it queues them for deletion.
   */
  private val gameTimestamps: MutableMap<UUID, Long> = mutableMapOf()

  var initialized = false

  fun start() {
    // Stops repeated start calls from scheduling a second cleanup loop.
    if (initialized) {
      return
    }
    initialized = true
    cleanSpectatingGames()
  }

  fun stop() {
    initialized = false
    // The cleanup loop keeps itself going only by reposting CleanupRunnable, so removing the
    // pending post ends it.
    App.mainHandler.removeCallbacks(CleanupRunnable)
  }

  fun handleDiscoverableGameUpdate(event: GameListPacket) {
    // Only a packet that is disabled and has neither items nor group ids is rejected; an enabled
    // packet with no items still passes and clears its list's rows.
    if (!event.enabled && event.items.isEmpty() && event.groupIds.isEmpty()) {
      LogDispatcher.logWarning("Client received empty DiscoverableGameConversations event", "error")
      return
    }

    val dbRequest = HandleDiscoverableGamesUpdateRequest(event) { games ->
      this.games = games

      // Games nobody is seated in are tracked so they can be removed after a short delay.
      val inactiveGames = games.filter { !it.isLocalPlayerSeated && it.seatCount == 0 }
      for (game in inactiveGames) {
        // Keeps the first-seen time, so repeated updates do not put off removal.
        if (gameTimestamps.containsKey(game.psessionId)) {
          continue
        }
        gameTimestamps[game.psessionId] = System.currentTimeMillis()
      }

      EventObservable.fireEvent(EventObservable.Event.DISCOVERABLE_GAMES_UPDATED)
    }

    // The callback above runs later on the main thread, through GamesReadyNotifier.
    postToSQLiteThread(SQLiteThread.Task.UPDATE_DISCOVERABLE_GAMES, dbRequest)
  }

  // Called on the SQLite thread.
  fun saveGameUpdate(event: GameListPacket) {

    // Remove the sessions that this update replaces, then the stale ones.
    if (event.enabled) {
      // An enabled packet replaces every row of its game list; otherwise only the listed group ids
      // are deleted.
      DiscoverableGameDAO.deleteByGameListId(event.gameListId)
    }
    else {
      DiscoverableGameDAO.deleteSessions(event.groupIds.map { groupId -> App.toUuid(groupId) })
    }

    DiscoverableGameDAO.deleteStaleSessions()


    // Build the game sessions from the event.
    val gameList = mutableListOf<GameSession>()
    for (gameContext in event.items) {
      val game = createGame(gameContext, event.gameListId)
      // createGame returns null when building the session throws IllegalArgumentException, so a
      // bad entry is dropped and the rest are still saved.
      if (game != null) {
        gameList.add(game)
      }
    }

    // Insert/update the records into the database.
    DiscoverableGameDAO.upsertAll(gameList)
  }

  fun getGamesByType(gameTypeId: String): List<GameSession> {
    val result = mutableListOf<GameSession>()

    for (g in this.games) {
      if (g.gameType.id == gameTypeId) {
        result.add(g)
      }
    }

    return result
  }

  /**
   * Sets the games list, but only while it is still empty.
   */
  fun setGames(games: List<GameSession>) {
    // Once the list is non-empty this call has no effect; only the update callback and cleanup
    // replace it.
    if (this.games.isEmpty()) {
      this.games = games
    }
  }


  /// SQLiteThread Helpers and Integration
  //----------------------------------------------------------------------------
  fun postToSQLiteThread(task: SQLiteThread.Task, body: Any?) {
    val handler = SQLiteThread.instance.handler
    // With no handler the task is dropped and its callback never runs.
    if (handler != null) {
      // The task ordinal becomes what, which handleMessage matches on.
      val message: Message? = handler.obtainMessage(task.ordinal, body)
      message?.sendToTarget()
    }
  }

  /**
   * @note This is called on the SQLiteThread.
   */
  fun handleMessage(m: Message): Boolean {
    if (m.what == SQLiteThread.Task.UPDATE_DISCOVERABLE_GAMES.ordinal) {
      val request = m.obj as HandleDiscoverableGamesUpdateRequest
      saveGameUpdate(request.event)

      val gamesList = DiscoverableGameDAO.loadAll()
      App.mainHandler.post(GamesReadyNotifier(request, gamesList))
    }
    else if (m.what == SQLiteThread.Task.DELETE_DISCOVERABLE_GAMES.ordinal) {
      val request = m.obj as DeleteDiscoverableGamesRequest
      DiscoverableGameDAO.deleteSessions(request.gamesToRemove)

      App.mainHandler.post(GamesDeletedNotifier(request))
    }
    else {
      // Returning false reports that this message is not one of these tasks.
      return false
    }

    return true
  }

  //----------------------------------------------------------------------------

  private fun cleanSpectatingGames() {
    val it = gameTimestamps.iterator()
    val gamesToRemove = mutableListOf<UUID>()
    // Cutoff for entries first seen over 2000 ms ago: with now at 10000, the cutoff is 8000, so an
    // entry at 7900 is removed and one at 8100 is kept.
    val maxAge = System.currentTimeMillis() - 2000

    while (it.hasNext()) {
      val (id, timestamp) = it.next()

      if (maxAge > timestamp) {
        gamesToRemove.add(id)
        // The entry leaves the map at once, so later passes do not queue it again while the
        // deletion is pending.
        it.remove()
      }
    }

    if (gamesToRemove.isNotEmpty()) {
      val onDeleted: () -> Unit = {
        games = games.filter { !gamesToRemove.contains(it.psessionId) }
        EventObservable.fireEvent(EventObservable.Event.DISCOVERABLE_GAMES_UPDATED)
      }

      val request = DeleteDiscoverableGamesRequest(gamesToRemove, onDeleted)
      postToSQLiteThread(SQLiteThread.Task.DELETE_DISCOVERABLE_GAMES, request)
    }

    // Recurse on the main thread
    App.mainHandler.postDelayed(CleanupRunnable, 500)
  }

  private fun createGame(gameContext: DiscoverableGameContext, gameListId: String): GameSession? {
    return try {
      val timestamp = getGameTimestamp(gameContext.discoverableGame.psessionId)
      GameSession(gameContext, gameListId, timestamp)
    } catch (iae: IllegalArgumentException) {
      LogDispatcher.logError(iae, "Error while reading discoverable game from the server")
      null
    }
  }

  //----------------------------------------------------------------------------
  // A small utility for looking up the start time for games and calculating, keeping, and
  // incrementing timestamps if we don't have a start time for that game.
  private fun getGameTimestamp(psessionIdPOOP: VersionId): Long {
    val gameId: UUID = App.toUuid(psessionIdPOOP)
    val game = games.find { g -> g.psessionId == gameId }
    return when {
      // A session already in the list keeps its start time across updates.
      game != null -> game.startTime
      else -> {
        val timestamp = System.currentTimeMillis()
        // If lastTimestamp is 5000 and the clock reads 5000 twice, the second call returns 5001.
        if (timestamp > lastTimestamp) {
          lastTimestamp = timestamp
        }
        else {
          lastTimestamp++
        }

        lastTimestamp
      }
    }
  }


  /**
   * Delivers the reloaded list to the request's onReady on the main thread.
   */
  private class GamesReadyNotifier(private val request: HandleDiscoverableGamesUpdateRequest,
                                   private val games: List<GameSession>) : Runnable {
    override fun run() {
      request.onReady(games)
    }
  }

  private class GamesDeletedNotifier(private val request: DeleteDiscoverableGamesRequest)
    : Runnable {
    override fun run() {
      request.onDeleted()
    }
  }

  /**
   * A single instance, so stop can remove the pending post by identity.
   */
  private object CleanupRunnable : Runnable {
    override fun run() {
      DiscoverableGamesManager.cleanSpectatingGames()
    }
  }


  data class HandleDiscoverableGamesUpdateRequest(val event: GameListPacket,
                                                  val onReady: (gameList: List<GameSession>) -> Unit)

  data class DeleteDiscoverableGamesRequest(val gamesToRemove: List<UUID>,
                                            val onDeleted: () -> Unit)
}
