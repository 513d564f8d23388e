/*
 * Models a friend record keyed by id, and keeps its invite state as an Int ordinal of InviteStatus
 * instead of the enum value. The setters return this, so a record can be built in one chain such
 * as Friend().setFriendId(x).setInviteStatus(InviteStatus.INVITED_FROM_ME).
 */
package com.belberix.friends

import com.belberix.LocalData
import com.belberix.addressee.Addressee
import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID
import unnamed.BaseMessage

open class Friend : BaseMessage(), Cloneable {
    public enum class InviteStatus {
        FRIEND,
        INVITED_TO_ME,
        INVITED_FROM_ME,
        NONE;

        companion object {
            fun fromOrdinal(i: Int) : InviteStatus {
                // An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException rather than
                // returning a default.
                return InviteStatus.values()[i]
            }
        }
    }

    @PrimaryKey
    lateinit var id: String

    // Ordinal of InviteStatus
    private var inviteStatus: Int = InviteStatus.FRIEND.ordinal

    fun getInviteStatusOrdinal() : Int {
        return inviteStatus
    }

    fun setInviteStatus(status: InviteStatus) : Friend {
        when (status) {
            InviteStatus.FRIEND -> inviteStatus = InviteStatus.FRIEND.ordinal
            InviteStatus.INVITED_TO_ME -> inviteStatus = InviteStatus.INVITED_TO_ME.ordinal
            InviteStatus.INVITED_FROM_ME -> inviteStatus = InviteStatus.INVITED_FROM_ME.ordinal
            InviteStatus.NONE -> inviteStatus = InviteStatus.NONE.ordinal
        }

        return this
    }

    fun setInviteStatusOrdinal(i: Int) : Friend {
        // Only the ordinals of FRIEND, INVITED_FROM_ME and INVITED_TO_ME pass. NONE's ordinal 3,
        // or any other Int, throws, whereas setInviteStatus does accept NONE.
        if (i == InviteStatus.FRIEND.ordinal || i == InviteStatus.INVITED_FROM_ME.ordinal || i == InviteStatus.INVITED_TO_ME.ordinal) {
            inviteStatus = i

        } else {
            throw IllegalArgumentException("Not a valid friend status: $i")
        }

        return this
    }

    fun setFriendId(id: String) : Friend {
        this.id = id

        return this
    }

    override fun toString(): String {
        // Looks the addressee up in local data on every call. Reading id before it has been set
        // throws, because it is lateinit.
        val player: Addressee = LocalData.loadIndividual(UUID.fromString(id))
        return "UUID: $id, platoId: ${player.safeName}, inviteStatus: ${InviteStatus.values()[getInviteStatusOrdinal()]}"
    }

    public override fun clone() : Friend {
        // Copies only id and the status ordinal onto a newly built Friend.
        val clone = Friend()

        clone.id = id
        clone.inviteStatus = getInviteStatusOrdinal()

        return clone
    }

    companion object
}
