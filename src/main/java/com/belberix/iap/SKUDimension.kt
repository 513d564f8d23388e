/*
 * Holds a dimension as a type id and a long value, built from event records or JSON and written
 * back to JSON. Factory.fromRecord picks the type from the record's class and takes the value from
 * its timestamp. fromJson and typeForId turn ids back into values.
 */
package com.belberix.iap

import org.json.JSONObject
import unnamed.BaseMessage
import unnamed.PoopEvent
import unnamed.SimpleNotice
import unnamed.SimpleResponse

open class SKUDimension: BaseMessage() {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Data
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private var value: Long = -1
    /**
     * The default -1 equals the Unknown type id.
     */
    private var type: Int = -1


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Getters and setters
    ///////////////////////////////////////////////////////////////////////////////////////////////

    fun getType(): Int = type

    fun getValue(): Long = value

    /**
     * Writes the same keys fromJson reads, so a round trip keeps both type and value.
     */
    fun toJson(): JSONObject{
        val json = JSONObject()
        json.put("type", type)
        json.put("value", value)
        return json
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Init methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    fun setTypeAndValue(type: Int, value: Long): SKUDimension {
        // Returns this, so it can be chained after the constructor, as the factory does.
        this.type = type
        this.value = value
        return this
    }

    /**
     * Only type and value are carried over to the new instance.
     */
    fun clone(): SKUDimension {
        val result = SKUDimension()
        result.type = type
        result.value = value
        return result
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Auxiliary classes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    companion object Factory {
        /**
         * SimpleResponse is tested first. Any record of neither class gives Unknown with value -1.
         */
        fun fromRecord(record: PoopEvent): SKUDimension {
            return if(record is SimpleResponse)
                SKUDimension().setTypeAndValue(DimensionType.Duration.getId(), record.timestamp)
            else
                if (record is SimpleNotice)
                    SKUDimension().setTypeAndValue(DimensionType.GamePlay.getId(), record.timestamp)
                else
                    SKUDimension().setTypeAndValue(DimensionType.Unknown.getId(), -1)
        }

        /**
         * Ids other than 0 and 1 map to Unknown; for example, 7 gives Unknown.
         */
        fun typeForId(id: Int): DimensionType {
            return if (id == DimensionType.Duration.getId())
                DimensionType.Duration
            else
                if (id == DimensionType.GamePlay.getId())
                    DimensionType.GamePlay
                else
                    DimensionType.Unknown
        }

        /**
         * A missing or -1 type yields null, and a missing value becomes -1. Other type ids are
         * kept as they are: {"type":5} gives type 5 and value -1.
         */
        fun fromJson(json: JSONObject): SKUDimension?{
            val result = SKUDimension()
            val type = json.optInt("type", -1)
            val value = json.optLong("value", -1)
            if (type != -1) {
                result.setTypeAndValue(type, value)
                return result
            }
            return null
        }
    }


    /**
     * These ids are the values stored in the type field and in JSON.
     */
    enum class DimensionType(private val id: Int) {
        Unknown(id = -1),
        Duration(id = 0),
        GamePlay(id = 1);

        fun getId() = id
    }
}
