/*
 * Serializes a game list: items, group ids, an enabled flag and a list id, followed by a zero
 * terminator and the PoolEvent fields. writeTo and read keep the same field order. gameListId is
 * lateinit, so it must be assigned before writeTo is called.
 */
package unnamed

import plato.lib.common.POOPInput

open class GameListPacket : PoolEvent() {
    var items: Array<DiscoverableGameContext>  = emptyArray()
    var groupIds: Array<VersionId>  = emptyArray()
    var enabled: Boolean = false
    lateinit var gameListId: String


    /**
     * The fixed leading value is written here, but read does not consume it; read starts directly
     * at the item count.
     */
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x54)

        out.writeLong(items.size.toLong())

        for (i in items.indices) {
            out.write(items[i])

        }

        out.writeLong(groupIds.size.toLong())

        for (i in groupIds.indices) {
            out.write(groupIds[i])

        }

        out.write(enabled)

        out.write(gameListId)

        out.write(0)
        super.writeTo(out)
    }

    /**
     * Both counts are checked for being non-negative. For example, an items count of 2 reads two
     * DiscoverableGameContext values before the group id count is read.
     */
    override fun read(input: POOPInput) {
        val items__count = input.h()
        require(items__count >= 0) { "Negative items count: $items__count" }
        val items__list = ArrayList<DiscoverableGameContext>()
        for (n in 0 until items__count) {
            items__list.add(DiscoverableGameContext.READER.read(input))
        }
        this.items = items__list.toTypedArray()

        val groupIds__count = input.h()
        require(groupIds__count >= 0) { "Negative groupIds count: $groupIds__count" }
        val groupIds__list = ArrayList<VersionId>()
        for (n in 0 until groupIds__count) {
            groupIds__list.add(VersionId.parse(input))
        }
        this.groupIds = groupIds__list.toTypedArray()

        // Only a byte equal to 1 gives true; any other byte value gives false.
        this.enabled = input.c() == 1.toByte()

        this.gameListId = input.f()


        var idx = input.h()
        while (true) {
            val fieldIndex = idx.toInt()
            if (fieldIndex == 0) {
                break
            } else {
                input.a(fieldIndex)
            }
            idx = input.h()
        }
        super.read(input)
    }

    companion object
}
