/*
 * Holds a catalog entry and serializes it in two parts. First, sequence, title, description and
 * imageToken are written untagged in that fixed order. Then each optional field that is set
 * follows with a tag, and a zero ends the list. readFrom reads the four fixed values in the same
 * order, then dispatches on tags and hands nested messages to the parse or readEvent method of
 * their type. Unknown tags are skipped, and fields absent from the input keep their defaults.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class CatalogItem : PoopSerializable {

    /**
     * The default for sequence is -1, but unlike the two times it is always written.
     */
    var sequence = -1L

    /**
     * The three lateinit strings must be assigned, by readFrom or by the caller, before writeTo
     * runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var title: String
    lateinit var description: String
    lateinit var imageToken: String
    /**
     * A value of -1 marks an unset time, and writeTo omits the field in that case, so a real -1 is
     * never sent.
     */
    var createdTime: Long = -1
    var modifiedTime: Long = -1
    var relationships: ItemRelationships? = null
    var catalogProperties: CatalogProperties? = null
    var effectDimension: EffectDimension? = null
    var applyEffects: ApplyEffects? = null
    var tags: Tags? = null
    var effectDimensions: EffectDimensions? = null
    var mediaUrl: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(sequence)
        out.writeString(title)
        out.writeString(description)
        out.writeString(imageToken)
        // Each tag is the field number times 4 plus a kind in the low two bits. 4 and 8 are fields
        // 1 and 2 with kind 0 for varints. 13 to 33 are fields 3 to 8 with kind 1 for nested
        // messages. 38 is field 9 with kind 2 for a string.
        if (createdTime != -1L) {
            out.writeVarint(4)
            out.writeVarint(createdTime)
        }
        if (modifiedTime != -1L) {
            out.writeVarint(8)
            out.writeVarint(modifiedTime)
        }
        if (relationships != null) {
            out.writeVarint(13)
            out.writeNestedMessage(relationships!!)
        }
        if (catalogProperties != null) {
            out.writeVarint(17)
            out.writeNestedMessage(catalogProperties!!)
        }
        if (effectDimension != null) {
            out.writeVarint(21)
            out.writeNestedMessage(effectDimension!!)
        }
        if (applyEffects != null) {
            out.writeVarint(25)
            out.writeNestedMessage(applyEffects!!)
        }
        if (tags != null) {
            out.writeVarint(29)
            out.writeNestedMessage(tags!!)
        }
        if (effectDimensions != null) {
            out.writeVarint(33)
            out.writeNestedMessage(effectDimensions!!)
        }
        if (mediaUrl != null) {
            out.writeVarint(38)
            out.writeString(mediaUrl!!)
        }
        out.writeInt(0)
    }


    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        sequence = input.readVarint()
        title = input.readString()
        description = input.readString()
        imageToken = input.readString()
        while (true) {
            val tag = input.readVarint()
            // Dispatch uses only the field number and ignores the kind bits, so tags 0 to 3 end
            // the loop.
            when (tag.toInt() shr 2) {
                0 -> return
                1 -> createdTime = input.readVarint()
                2 -> modifiedTime = input.readVarint()
                3 -> {
                    // Each nested message is preceded by a varint, which is read and discarded
                    // here.
                    input.readVarint()
                    relationships = ItemRelationships.parse(input)
                }
                4 -> {
                    input.readVarint()
                    catalogProperties = CatalogProperties.parse(input)
                }
                5 -> {
                    input.readVarint()
                    effectDimension = EffectDimension.readEvent(input)
                }
                6 -> {
                    input.readVarint()
                    applyEffects = ApplyEffects.parse(input)
                }
                7 -> {
                    input.readVarint()
                    tags = Tags.parse(input)
                }
                8 -> {
                    input.readVarint()
                    effectDimensions = EffectDimensions.parse(input)
                }
                9 -> mediaUrl = input.readString()
                else -> input.skipField(tag.toInt())
            }
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): CatalogItem {
            val result = CatalogItem()
            result.readFrom(input)
            return result
        }
    }
}
