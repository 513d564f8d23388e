package unnamed

/**
 * What can be written through PoopOutput. Implementations override writeTo, or write under its
 * other name; each of the two calls the other.
 */
interface PoopSerializable {
    fun writeTo(out: PoopOutput): Unit = write(out)
    fun write(out: PoopOutput): Unit = writeTo(out)
}
