package unnamed

object UnitValue {
    /**
     * Returns the same text that kotlin.Unit gives for toString.
     */
    override fun toString(): String {
        return "kotlin.Unit"
    }
}
