/*
 * Forwards a non-null public group table to listeners as a PUBLIC_GROUP_TABLE_UPDATE event; a null
 * table dispatches nothing.
 */
package com.belberix.ui.full

import com.belberix.event.EventObservable
import unnamed.PublicGroupTable
import unnamed.PublicGroupTableUpdateDeliverable

object AddMessageToUiCallback {
    fun onMessageAdded(publicGroupTable: PublicGroupTable?) {
        publicGroupTable?.apply {
            EventObservable.dispatchEvent(EventObservable.Event.PUBLIC_GROUP_TABLE_UPDATE, PublicGroupTableUpdateDeliverable(this))
        }
    }
}
