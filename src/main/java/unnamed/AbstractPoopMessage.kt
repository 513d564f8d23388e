/*
 * Shared base whose writeTo passes 0 to the output's a method.
 */
package unnamed

abstract class AbstractPoopMessage : PoopSerializable {
    override fun writeTo(output: PoopOutput) {
        output.a(0)
    }

    companion object
}
