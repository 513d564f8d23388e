package com.belberix.event

import com.belberix.App
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * Touching this object for the first time starts the minute ticker.
 */
object EventObservable {

    private val observers = LinkedHashMap<Event, MutableList<EventObserver>>()

    init {
        startTicker()
    }

    @Synchronized
    fun addObserver(event: Event, observable: EventObserver) {
        // Adding the same observer twice makes it receive each event twice.
        val list = observers[event]
        if (list != null) {
            list.add(observable)
        } else {
            observers[event] = mutableListOf(observable)
        }
    }

    @Synchronized
    fun removeObserver(event: Event, observable: EventObserver) {
        // Removes one occurrence only.
        observers[event]?.remove(observable)
    }

    /**
     * Observers always receive a null payload from this path.
     */
    fun fireEvent(eventType: Event) {
        dispatchEvent(eventType, null)
    }

    /**
     * Observers run synchronously on the caller's thread, in registration order, while the lock is
     * held.
     */
    @Synchronized
    fun dispatchEvent(eventType: Event, payload: EventPayload?) {
        val foo = observers[eventType]
        val eventObservers = foo ?: return
        for (observer in eventObservers.toList()) {
            observer.onEvent(eventType, payload)
        }
    }

    /**
     * The first tick fires immediately (delay 0), then every 60 seconds.
     */
    private fun startTicker() {
        Executors.newSingleThreadScheduledExecutor(TickerThreadFactory)
            .scheduleAtFixedRate(TickerRunnable, 0, 60, TimeUnit.SECONDS)
    }

    enum class Event {
        BLOCKED_LIST_UPDATE,
        CATALOG_UPDATED,
        COINS_BALANCE_UPDATED,
        CONVERSATION_DELETED,

        DISCOVERABLE_GAMES_UPDATED,
        DISCOVERABLE_GAMES_REMOVED,

        FRIENDS_CHANGED,
        HINT_REMOVED,
        IN_APP_NOTIFICATION,
        LEVEL_NOTIFICATION,
        MY_PROFILE_UPDATED,

        // Fired once a minute by the ticker.
        ONE_MINUTE_TICKER,

        PRIVATE_GROUP_CONVERSATION_UPDATE,
        PRIVATE_GROUP_LIST,
        PROFILE_READY_ITEM,
        PSESSIONS_UPDATE,
        PUBLIC_GROUP_ACTIVES_UPDATE,
        PUBLIC_GROUP_ACTIVE_COUNT,
        PUBLIC_GROUP_LIST,
        PUBLIC_GROUP_TABLE_UPDATE,
        SHOW_REMINDER,
        SHOW_TOAST,
        SKU_DETAILS_UPDATED,
        TEXT_MESSAGE_DELETED,
        USER_EFFECTS_UPDATED,
        USER_PROFILE_UPDATED
    }

    /**
     * Serves a generic object that can be augmented to carry any data that needs to be passed along
     * with the event.
     */
    open class EventPayload

    /**
     * Serves the contract that classes in a Map may implement to receive state updates.
     */
    interface EventObserver {
        fun onEvent(event: Event, payload: EventPayload?)
    }

    /**
     * Every minute on a background thread, posts the ONE_MINUTE_TICKER event to all observers on
     * the main thread.
     */
    object TickerRunnable : Runnable {

        private object MinuteTickRunnable : Runnable {
            override fun run() {
                fireEvent(Event.ONE_MINUTE_TICKER)
            }
        }

        /**
         * Posting to the main handler makes ONE_MINUTE_TICKER observers run on the main thread,
         * not the ticker thread.
         */
        override fun run() {
            App.mainHandler.post(MinuteTickRunnable)
        }
    }

    object TickerThreadFactory : ThreadFactory {

        override fun newThread(r: Runnable): Thread {
            // The fixed name makes the ticker thread identifiable in thread dumps.
            return Thread(r, "EventObservableTicker")
        }
    }
}
