package com.belberix.levels

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.userranking.LeaderBoardManager
import unnamed.Conversation
import unnamed.EntryListMessage
import unnamed.GameBoard
import unnamed.GameLevelRequest
import unnamed.GameStatItem
import unnamed.GameStats
import unnamed.ItemEvent
import unnamed.LevelListener
import unnamed.LevelTier
import unnamed.LogDispatcher
import unnamed.PoopIndexedRecord
import unnamed.ProfileItem
import unnamed.ProfileSyncMessage
import unnamed.ThrottledAction
import unnamed.VersionId
import java.util.concurrent.atomic.AtomicInteger

/**
 * The background thread of the levels: it loads the level curves (tiers per board and the board of
 * each game) from the server at start, keeps the per-game stat rows up to date, builds the
 * profile's level items, and tells the LevelListeners registered per LevelObservable.Type.
 */
class LevelThread private constructor() : HandlerThread("LevelThread") {

    private val observers = HashMap<LevelObservable.Type, MutableList<LevelListener>>()

    @Synchronized
    fun addObserver(listener: LevelListener, type: LevelObservable.Type) {
        observers.getOrPut(type) { mutableListOf() }.add(listener)
    }

    @Synchronized
    fun removeObserver(listener: LevelListener, type: LevelObservable.Type) {
        observers[type]?.remove(listener)
    }

    /**
     * Listeners are called on the main thread.
     */
    fun notifyObservers(type: LevelObservable.Type) {
        val listeners = synchronized(this) { observers[type]?.toList() ?: emptyList() }
        App.mainHandler.post {
            listeners.forEach { it.onLevelChanged(type) }
        }
    }

    interface ProfileListener {
        fun onProfilesReady(items: List<ProfileItem>)
    }

    interface ItemsListener {
        fun onItemsReady(items: List<GameStats>)
    }

    companion object {
        private const val TAG = "LevelThread"
        private const val PREFS = "LevelsSharedPreference"
        private const val VERSION_MAJOR = "LevelsVersionMajor"
        private const val VERSION_MINOR = "LevelsVersionMinor"

        private val thread = LevelThread()
        private var handler: Handler? = null

        @Volatile
        private var levelsReady = false

        /**
         * While true, XP updates from games are shown as level notifications.
         */
        @JvmStatic
        var isDisplayGameStatItemUpdates = true

        @JvmStatic
        fun getInstance(): LevelThread = thread

        @JvmStatic
        fun isLevelsReady(): Boolean = levelsReady

        /**
         * Starts the thread once and asks the server for the level curves newer than the stored
         * version.
         */
        @Synchronized
        fun start() {
            if (handler == null) {
                thread.start()
                handler = Handler(thread.looper)
            }
            post { fetchLevels() }
        }

        /**
         * Forgets the stored version, so the next start loads every level curve again.
         */
        @JvmStatic
        fun reset() {
            levelsReady = false
            prefs().edit().clear().apply()
        }

        private fun prefs() = App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun post(job: () -> Unit) {
            // Before start, jobs run on the calling thread.
            handler?.post(job) ?: job()
        }

        private fun storedVersion(): VersionId {
            val version = VersionId()
            version.major = prefs().getLong(VERSION_MAJOR, 0)
            version.minor = prefs().getLong(VERSION_MINOR, 0)
            return version
        }

        private fun fetchLevels() {
            NetworkUtils.instance.fetchLevels(storedVersion(), object : NetworkUtils.LevelsListener {
                override fun onLevels(versionId: VersionId?, entries: Array<PoopIndexedRecord>, extras: Array<GameLevelRequest>) {
                    post {
                        saveLevels(entries, extras)
                        if (versionId != null) {
                            prefs().edit().putLong(VERSION_MAJOR, versionId.major).putLong(VERSION_MINOR, versionId.minor).apply()
                        }
                        onLevelsReady()
                    }
                }

                override fun onEmpty() {
                    post { onLevelsReady() }
                }

                override fun onError(ie: String?) {
                    LogDispatcher.logWarning("Could not fetch levels: $ie", "error")
                }
            })
        }

        private fun onLevelsReady() {
            levelsReady = true
            thread.notifyObservers(LevelObservable.Type.INITIALIZATION)
        }

        /**
         * Each record holds the tiers of one level curve (its index); each extra names the curve a
         * game uses. A curve sent again replaces the stored one.
         */
        private fun saveLevels(entries: Array<PoopIndexedRecord>, extras: Array<GameLevelRequest>) {
            RealmData.openRealm().use { realm ->
                realm.executeTransaction { r ->
                    entries.forEach { record ->
                        val index = App.toUuid(record.index).toString()
                        r.where(LevelTier::class.java).equalTo("index", index).findAll().deleteAllFromRealm()
                        record.items.forEach { tier ->
                            r.insert(LevelTier().withIndex(App.toUuid(record.index))
                                .withLevel(tier.getSessionId())
                                .withMinXp(tier.getStartTime())
                                .withMaxXp(tier.getEndTime())
                                .withTitle(tier.getDisplayName()))
                        }
                    }
                    extras.forEach { extra ->
                        r.where(GameBoard::class.java).equalTo("gameId", extra.gameId).findAll().deleteAllFromRealm()
                        r.insert(GameBoard().apply {
                            gameId = extra.gameId
                            levelCurveIndex = App.toUuid(extra.levelCurveIndex).toString()
                        })
                    }
                }
            }
        }

        private fun updateStatItem(gameId: String, update: (GameStatItem) -> Unit) {
            RealmData.openRealm().use { realm ->
                realm.executeTransaction { r ->
                    var item = LevelsDAO.findGameStatItem(r, gameId)
                    if (item == null) {
                        item = r.copyToRealm(GameStatItem().setGameId(gameId))
                    }
                    update(item!!)
                }
            }
        }

        /**
         * A game's result for me in a pool: games played, won and drawn, and my new rating and
         * rank in that pool (stored only when both are set).
         */
        @JvmStatic
        fun updateLevelFor(gameId: String, poolId: String?, entry: EntryListMessage.Entry) {
            post {
                updateStatItem(gameId) { item ->
                    item.played = entry.roomId
                    item.won = entry.userId
                    item.draws = entry.timestamp
                    if (poolId != null && !(entry.startValue == Long.MIN_VALUE || entry.count == -1L)) {
                        item.setPoolRank(poolId, entry.startValue.toInt(), entry.count.toInt())
                    }
                }
                onItemChanged(gameId)
            }
        }

        @JvmStatic
        fun queueUpdateXP(gameId: String, experience: Long) {
            post {
                updateStatItem(gameId) { item -> item.withExperience(experience) }
                onItemChanged(gameId)
            }
        }

        /**
         * Without unlimited levels, reaching the top of the last free tier is reported as
         * MAX_LEVEL_REACHED.
         */
        @JvmStatic
        fun queueCappedMaxLevel(gameId: String, experience: Long) {
            post {
                if (!Inventory.hasUnlimitedLevels()) {
                    val maxXp = RealmData.openRealm().use { LevelsDAO.findLevelEntry(it, gameId)?.readMaxXp() }
                    if (maxXp != null && experience >= maxXp) {
                        thread.notifyObservers(LevelObservable.Type.MAX_LEVEL_REACHED)
                    }
                }
            }
        }

        private fun onItemChanged(gameId: String) {
            thread.notifyObservers(LevelObservable.Type.ITEM_UPDATE)
            LevelManager.onGameStatItemChange(gameId)
        }

        /**
         * Builds the level item of one game from my stored stats and hands it over on the main
         * thread.
         */
        @JvmStatic
        fun loadGameStatItems(gameId: String, pools: List<Conversation>, callback: (ProfileItem) -> Unit) {
            post {
                val item = RealmData.openRealm().use { realm ->
                    LevelsDAO.findGameStatItem(realm, gameId)?.let { ProfileItem.create(realm, it, pools) }
                }
                item?.let { App.mainHandler.post { callback(it) } }
            }
        }

        /**
         * Builds the level items of every game I have stats for.
         */
        @JvmStatic
        fun fillProfileReadyItems(pools: List<Conversation>, listener: ProfileListener) {
            post {
                val items = RealmData.openRealm().use { realm ->
                    LevelsDAO.findAllGameStatItems(realm).map { ProfileItem.create(realm, it, pools) }
                }
                App.mainHandler.post { listener.onProfilesReady(items) }
            }
        }

        /**
         * Builds the level items of every game I have stats for and sends each as a
         * PROFILE_READY_ITEM event, through the host's throttle.
         */
        @JvmStatic
        fun fillProfileReadyItems(throttle: ThrottledAction, pools: List<Conversation>) {
            fillProfileReadyItems(pools, object : ProfileListener {
                override fun onProfilesReady(items: List<ProfileItem>) {
                    throttle.run2 {
                        items.forEach { EventObservable.dispatchEvent(EventObservable.Event.PROFILE_READY_ITEM, ItemEvent(it)) }
                    }
                }
            })
        }

        /**
         * Builds the level items of another user from the stats the server sent for them.
         */
        @JvmStatic
        fun queueFillPublicProfileReadyItems(statuses: List<GameStats>?, pools: List<Conversation>, callback: (List<ProfileItem>) -> Unit) {
            post {
                val items = RealmData.openRealm().use { realm ->
                    statuses.orEmpty().map { ProfileItem.create(realm, it, pools) }
                }
                App.mainHandler.post { callback(items) }
            }
        }

        /**
         * Asks the server for another user's games played, won and drawn in each game they have
         * stats for, their rating and rank in each of its pools and their score and rank on each
         * of its boards, and hands the stats back with those added once every answer came in.
         */
        @JvmStatic
        fun queueInitializePublicPoolData(user: Individual, statuses: List<GameStats>?, pools: List<Conversation>, listener: ItemsListener) {
            post {
                val items = statuses.orEmpty().map { it.clone() }
                val requests = items.flatMap { stats -> listOf<Pair<GameStats, String?>>(stats to null) + pools.filter { it.gameTypeId == stats.gameId }.map { stats to it.id } }
                val boards = items.flatMap { stats -> GameTypeManager.getLatestGameType(stats.gameId)?.uiData?.leaderboards.orEmpty().map { stats to it.id } }
                val pending = AtomicInteger(requests.size + boards.size)
                val done = { if (pending.decrementAndGet() <= 0) App.mainHandler.post { listener.onItemsReady(items) } }
                if (requests.isEmpty()) {
                    App.mainHandler.post { listener.onItemsReady(items) }
                }
                requests.forEach { (gameStats, poolId) ->
                    val gameType = GameTypeManager.getLatestGameType(gameStats.gameId)
                    if (gameType == null) {
                        done()
                        return@forEach
                    }
                    NetworkUtils.instance.fetchGameStats(user.id, gameType, poolId, object : NetworkUtils.GameStatsListener {
                        override fun onStats(stats: ProfileSyncMessage) {
                            post {
                                // As stored for my own games (LevelsDAO.updateGameStatItem); pool values only when both are set.
                                gameStats.played = stats.createdAt
                                gameStats.won = stats.updatedAt
                                gameStats.draws = stats.expiresAt
                                if (poolId != null && !(stats.flags == -1L || stats.sequence == Long.MIN_VALUE)) {
                                    gameStats.setPoolRank(poolId, stats.sequence.toInt(), stats.flags.toInt())
                                }
                                done()
                            }
                        }

                        override fun onError(ie: String?) {
                            LogDispatcher.logWarning("Could not fetch pool data of ${user.id} for pool $poolId: $ie", "error")
                            post { done() }
                        }
                    })
                }
                boards.forEach { (gameStats, boardId) ->
                    LeaderBoardManager.requestCustomRank(user.id, gameStats.gameId, boardId, null, { rank ->
                        post {
                            rank?.let { gameStats.setBoardInfo(boardId, it.getRank(), it.getScore()) }
                            done()
                        }
                    }, { post { done() } })
                }
            }
        }

        @JvmStatic
        fun printLevels() {
            post {
                RealmData.openRealm().use { realm ->
                    realm.where(GameBoard::class.java).findAll().forEach { Log.e(TAG, "Board: ${it.gameId} -> ${it.levelCurveIndex}") }
                    realm.where(LevelTier::class.java).findAll().forEach { Log.e(TAG, it.toString()) }
                    LevelsDAO.findAllGameStatItems(realm).forEach { Log.e(TAG, it.toString()) }
                }
            }
        }
    }
}
