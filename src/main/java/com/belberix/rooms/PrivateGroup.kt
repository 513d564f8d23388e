/*
 * Represents a private group as an Addressee, holding display fields, counters and message and
 * timing markers. It can be built from an id or from a PrivateGroupRealm row, whose values
 * updateFromRealm copies in. Its key and its JSON form both mark the id with "r", as a prefix and
 * as the field name.
 */
package com.belberix.rooms

import com.belberix.addressee.Addressee
import java.io.Serializable
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.JsonUtil
import unnamed.PrivateGroupRealm

class PrivateGroup : Addressee {

    var description: String = ""
    var status: Status = Status.DEFAULT
    /**
     * cap defaults to 100 and count to 0; updateFromRealm sets neither.
     */
    var count: Long = 0
    var cap: Long = 100

    var lastMessageId: Long = 0
    var lastControlId: Long = 0
    var lastTimeInteracted: Long = 0
    var timeCreated: Long = 0

    constructor(id: UUID) : super(id)
    constructor(id: String) : this(UUID.fromString(id))

    constructor(privateGroupRealm: PrivateGroupRealm) : this(privateGroupRealm.getId()) {
        updateFromRealm(privateGroupRealm)
    }

    override val key: Serializable
        get() = "r$id"

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            JsonUtil.put(this, "r", id.toString())
        }
    }

    /**
     * Only a row with this group's UUID is applied; others are ignored without error.
     * Status.fromValue throws for unknown values after name, description and pictureToken have
     * already been updated.
     */
    fun updateFromRealm(privateGroupRealm: PrivateGroupRealm) {
        if (id != privateGroupRealm.getUuid()) {
            return
        }
        name = privateGroupRealm.getName()
        description = privateGroupRealm.getDescription()
        pictureToken = privateGroupRealm.getPictureToken()
        status = Status.fromValue(privateGroupRealm.getStatusValue())

        lastMessageId = privateGroupRealm.getLastMessageId()
        lastControlId = privateGroupRealm.getLastControlId()
        timeCreated = privateGroupRealm.getTimeCreated()
        lastTimeInteracted = privateGroupRealm.getLastTimeInteracted()

    }

    enum class Status {
        DEFAULT, INVITED;

        companion object StatusFactory {

            /**
             * Matches by ordinal, so 0 is DEFAULT and 1 is INVITED; any other value throws.
             */
            @Throws(IllegalArgumentException::class)
            fun fromValue(statusValue: Int): Status =
                if (statusValue == DEFAULT.ordinal)
                    DEFAULT
                else if (statusValue == INVITED.ordinal)
                    INVITED
                else
                    throw IllegalArgumentException("Unrecognized status value: $statusValue")

        }

    }

    /**
     * Compares only name, description and pictureToken; status, counters and ids are ignored.
     */
    fun isSameAs(comparisonGroup: PrivateGroup): Boolean {
        return (name == comparisonGroup.name
                && description == comparisonGroup.description
                && pictureToken == comparisonGroup.pictureToken)
    }

}
