/*
 * Event payload for one table; equality and hash go by the table alone.
 */
package unnamed

import com.belberix.event.EventObservable

class PublicGroupTableUpdateDeliverable(val table: PublicGroupTable) : EventObservable.EventPayload() {
    override fun toString(): String {
        return "PublicGroupTableUpdateDeliverable(table=$table)"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is PublicGroupTableUpdateDeliverable && this.table == other.table
    }

    override fun hashCode(): Int {
        return table.hashCode()
    }
}
