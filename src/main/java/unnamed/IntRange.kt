/*
 * An inclusive Int range with step 1 whose first and last bounds double as start and endInclusive.
 * Every empty range, meaning one where first is greater than last, equals every other empty range
 * and hashes to -1.
 */
package unnamed

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    public override fun isEmpty(): Boolean = this.first > this.last

    public override fun equals(other: Any?): Boolean =
        other is IntRange && (this.isEmpty() &&
                other.isEmpty() || this.first == other.first && this.last == other.last)

    public override fun hashCode(): Int = if (this.isEmpty()) -1 else 31 * this.first + this.last

    public override fun toString(): String = "" + this.first + ".." + this.last

    public companion object {
        /**
         * An empty range of values of type Int.
         */
        public val EMPTY: IntRange = IntRange(1, 0)
    }

    public val endInclusive: Int
        get() = this.last

    public val start: Int
        get() = this.first

}
