/*
 * Serializes a CatalogItem plus up to three optional fields: quantity, effectDimension and
 * effectDimensions. write emits the item, then a tag and value for each field that is set, then a
 * zero marker. read parses the item and decodes tags in a loop until the field number is zero;
 * create combines construction and read.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class SkuPurchase : PoopSerializable {
    lateinit var sku: CatalogItem

    /**
     * A value of -1 means unset: write omits the field, and read keeps -1 when tag 4 is absent, so
     * an explicit -1 reads back the same.
     */
    var quantity: Long = -1L

    var effectDimension: EffectDimension? = null

    var effectDimensions: EffectDimensions? = null

    @Throws(IOException::class)
    override fun write(poopOutput: PoopOutput) {
        poopOutput.writeObject(sku)

        if (quantity != -1L) {
            poopOutput.writeLong(4L)
            poopOutput.writeLong(quantity)
        }

        effectDimension?.let {
            poopOutput.writeLong(9L)
            poopOutput.writeSizedObject(it)
        }

        effectDimensions?.let {
            poopOutput.writeLong(13L)
            poopOutput.writeSizedObject(it)
        }

        poopOutput.writeInt(0)
    }

    @Throws(IOException::class)
    open fun read(poopInput: POOPInput) {
        sku = CatalogItem.parse(poopInput)

        // Optional fields: field number in the upper bits of the tag, 0 ends the list
        var tag: Int = poopInput.readLong().toInt()
        // Shifting by two maps tag 4 to 1 (quantity), 9 to 2 (effectDimension) and 13 to 3
        // (effectDimensions). Both object branches discard one long before parsing.
        var tagId: Int = tag shr 2
        while (tagId != 0) {
            when {
                tagId != 1 -> {
                    if (tagId != 2) {
                        if (tagId == 3) {
                            poopInput.readLong()
                            effectDimensions = EffectDimensions.parse(poopInput)
                        } else {
                            poopInput.skipField(tag)
                        }
                    } else {
                        poopInput.readLong()
                        effectDimension = EffectDimension.readEvent(poopInput)
                    }
                }
                else -> {
                    quantity = poopInput.readLong()
                }
            }

            tag = poopInput.readLong().toInt()
            tagId = tag shr 2
        }
    }

    companion object {
        @Throws(IOException::class)
        fun create(poopInput: POOPInput): SkuPurchase {
            val result = SkuPurchase()
            result.read(poopInput)
            return result
        }
    }
}
