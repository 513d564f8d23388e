/*
 * Describes one experience band: a level, inclusive minimum and maximum XP, and a title. It is
 * filled in by chaining the with* setters, each returning this same object, and containsItem
 * checks a player's experience against the band.
 */
package unnamed

import plato.lib.common.UUID

open class LevelTier() : BaseMessage(), LevelTierFields {

    override var level: Long? = null
    override var maxXp: Long? = null
    override var minXp: Long? = null
    override lateinit var index: String
    override var title: String = ""

    init {
        // Runs for subclasses that implement Initializable, and any title it sets is then
        // overwritten by the empty string below.
        if (this is Initializable) {
            this.initialize()
        }
        this.title = ""
    }

    fun readLevel(): Long? {
        return this.level
    }

    fun readMaxXp(): Long? {
        return this.maxXp
    }

    fun readMinXp(): Long? {
        return this.minXp
    }

    /** Realm queries name minXp and maxXp "minXP" and "maxXP", as the migration's schema does. */
    fun getMinXP(): Long? = minXp
    fun getMaxXP(): Long? = maxXp

    fun readTitle(): String? {
        return this.title
    }

    fun withIndex(index: UUID): LevelTier {
        this.index = index.toString()
        return this
    }

    fun withLevel(level: Long): LevelTier {
        this.level = level
        return this
    }

    fun withMaxXp(maxXp: Long): LevelTier {
        this.maxXp = maxXp
        return this
    }

    fun withMinXp(minXp: Long): LevelTier {
        this.minXp = minXp
        return this
    }

    fun withTitle(title: String?): LevelTier {
        this.title = title ?: ""
        return this
    }

    override fun toString(): String {
        // Index prints as null when never set, since reading an unset lateinit throws.
        return "Index: ${if (this::index.isInitialized) index else null}, Level: $level, MinXP: $minXp, MaxXP: $maxXp, Title: $title"
    }

    fun containsItem(item: GameStats): Boolean {
        // A missing bound means no match; otherwise both ends count, so with minXp 100 and maxXp
        // 199, experience 199 matches and 200 does not.
        return if (this.minXp == null || this.maxXp == null) {
            false
        } else
            item.experience >= this.minXp as Long && item.experience <= this.maxXp as Long
    }

    companion object {

    }
}
