/*
 * Base of the event wire format: parse reads a varint type id, creates the matching subclass and
 * hands the stream to its read. Each subclass writeTo emits its type id, its own fields and an end
 * marker, then calls super.writeTo, so the shared sequenceId block always comes last. Each read
 * mirrors this by consuming its own fields and end marker before calling super.read. Optional
 * fields use a varint tag whose value shifted right by two selects the field, and a tag of zero
 * ends a block. Both sides must keep the same field order, or every later field is read from the
 * wrong bytes.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class BaseMessage : PoopSerializable {

    /**
     * -1 means unset; only other values are written, under tag 0x4, so a message without a
     * sequence reads back as -1.
     */
    var sequenceId = -1L

    /**
     * Writes the block that every subclass appends after its own end marker: an optional tag 0x4
     * with its value, then a zero end marker.
     */
    override fun writeTo(out: PoopOutput) {
        if (sequenceId != -1L) {
            out.writeVarLong(0x4)
            out.writeVarLong(sequenceId)
        }
        out.writeEnd(0)
    }

    /**
     * Reads tags until the zero end marker; 0x4 shifted right by two is 1, which maps to
     * sequenceId, and any other field number is passed to skipField so unknown fields are stepped
     * over.
     */
    internal open fun read(input: POOPInput) {
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> {
                    sequenceId = input.readVarLong()
                }
                else -> input.skipField(tag)
            }
        }
    }

    companion object EventParser {
        @Throws(java.io.IOException::class)
        fun parse(input: POOPInput): BaseMessage {
            val type = input.readVarLong().toInt()
            val message = when (type) {
                0x0 -> SuccessReply()
                0x1 -> NamedRequest()
                0x2 -> SessionUserMessage()
                0x3 -> SessionIdentityMessage()
                0x4 -> ItemsPacket()
                0x5 -> PlayerSessionJoin()
                0x6 -> PsessionMoveMessage()
                0x7 -> StatusMessage()
                0x8 -> TextPacket()
                0x9 -> MovePacket()
                0xA -> GameSettingsMessage()
                0xB -> FlaggedMessage()
                0xC -> InviteRequest()
                0xD -> InvitePacket()
                0xE -> RoomUpdate()
                0xF -> CatalogPack()
                0x10 -> SessionStateMessage()
                0x11 -> KeepAliveAck()
                0x12 -> MustUpgradeMessage()
                0x13 -> CodeMessage()
                0x14 -> NewUserIdMessage()
                0x15 -> GameStartMessage()
                0x16 -> SessionRequest2()
                0x17 -> TextPayload()
                0x18 -> UploadUrisPacket()
                0x19 -> ProfileEvent()
                0x1A -> ToggleMessage()
                0x1B -> ProfilePayload()
                0x1C -> PresencePacket()
                0x1D -> WhoGroupMessage()
                0x1E -> PoolIdMessage()
                0x1F -> PoolKickMessage()
                0x20 -> PoolList()
                0x21 -> ProfileMessage()
                0x22 -> TokenLoginMessage()
                0x23 -> AppInvitationMessage()
                0x24 -> ProfileSyncMessage()
                0x25 -> EntryListMessage()
                0x26 -> PoolIdPacket()
                0x27 -> TimestampMessage()
                0x28 -> ExtraMessage40()
                0x29 -> GroupProfileUpdatePacket()
                0x2A -> EmptyPayloadMessage()
                0x2B -> ProfileInfoMessage()
                0x2C -> GroupMessage2()
                0x2D -> ListMessage()
                0x2E -> GroupDetailsMessage()
                0x2F -> SessionPayloadMessage()
                0x30 -> UserRankingMessage()
                0x31 -> VersionedMessage()
                0x32 -> PoolListMessage()
                0x33 -> GroupTextPacket()
                0x34 -> PublicGroupTablesMessage()
                0x35 -> VersionedEntries()
                0x36 -> ProfileUpdatePacket()
                0x37 -> PrivateGroupStatusPacket()
                0x38 -> EntryListRequest()
                0x39 -> ConnectionProfilePacket()
                0x3A -> ItemListMessage()
                0x3B -> GroupMembersPacket()
                0x3C -> GameSnapshot()
                0x3D -> ProviderList()
                0x3E -> EntriesMessage()
                0x3F -> SyncStateMessage()
                0x40 -> GroupListMessage()
                0x41 -> ProductData()
                0x42 -> GameStatePacket()
                0x43 -> ExtraMessage67()
                0x44 -> RankUpdate()
                0x45 -> ExtraMessage69()
                0x46 -> NamedToken()
                0x47 -> SessionSettings()
                0x48 -> VersionedItemsEvent()
                0x49 -> ExtraMessage73()
                0x4A -> TimeRange()
                0x4C -> UuidListMessage()
                0x4D -> GameListResponse()
                0x4E -> ProviderAuthRequest()
                0x4F -> TransferRequest()
                0x50 -> PrivateGroupMessage()
                0x51 -> ItemMessage()
                0x52 -> ExtraMessage82()
                0x53 -> RoomListMessage()
                0x54 -> GameListPacket()
                0x55 -> SerializableMessage()
                0x90 -> PingMessage()
                0x91 -> EmptyResponse()
                0x92 -> PlainStatusMessage()
                0x93 -> EmptyRequestOne()
                0x94 -> EmptyPacket()
                0x95 -> UuidRequest()
                0x96 -> HeartbeatPacket()
                0x97 -> EmptyMessage2()
                0x98 -> SimpleRequest()
                0x99 -> ExtraMessage153()
                0x9A -> PoopRecord()
                0x9B -> EmptyRequestTwo()
                0x9C -> TimestampPacket()
                0x9D -> TerminatedMessage()
                0x9E -> RevisionedMessage()
                0x9F -> NamedMessage()
                0xA0 -> MessageNotice2()
                0xA1 -> TimestampedPacket()
                0xA2 -> BooleanFlagMessage()
                else -> throw POOPInput.UnknownEventException(type)
            }
            // The type id has already been consumed, so read starts at the subclass's first field.
            message.read(input)
            return message
        }
    }
}
