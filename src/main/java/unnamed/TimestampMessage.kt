package unnamed

import plato.lib.common.POOPInput

open class TimestampMessage: PoolEvent() {

    /**
     * Stays -1 until read or assigned.
     */
    var timestamp: Long = -1L

    /**
     * Optional field 1, -1 when absent. App keeps it as lastMaintenanceTime, which the
     * conversations list shows as the number of users online.
     */
    var maintenanceTime: Long = -1L

    override fun writeTo(out: PoopOutput) {

        out.writeLong(39)
        out.writeLong(timestamp)

        if (maintenanceTime >= 0) {
            out.writeLong(4)
            out.writeLong(maintenanceTime)
        }
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        timestamp = input.readLong()

        // Skips nonzero keys until the 0 terminator, then hands the stream to the superclass.
        var fb2 = input.readLong()

        rloop@ while (true) {
            when ((fb2.toInt() shr 0)) {
                0 -> break@rloop
                4 -> maintenanceTime = input.readLong()
                else -> input.skipField(fb2.toInt())
            }

            fb2 = input.readLong()
        }

        super.read(input)
    }
}
