/*
 * Builds a group member-type change message from a received ProfileInfoMessage and fills in the
 * shared insert bundle. apply first picks the member type. It then stores the sender's profile if
 * one is present and updates the group from the group profile. Finally it puts the new message and
 * the same sender object back into the bundle and returns it.
 */
package unnamed

import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

class GroupMemberTypeChangeMessage(addressee: Addressee, var memberType: Group.Details.MemberType?) : Message(addressee) {
    override val type = Type.GROUP_MEMBER_TYPE_CHANGE

    override fun getPreviewText(): String? {
        return memberType?.ordinal?.toString()
    }

    companion object Companion {
        fun apply(
            poopMessage: ProfileInfoMessage,
            addressee: Addressee,
            bundle: MessageManager.InsertMessageBundle
        ): MessageManager.InsertMessageBundle {
            val userProfile: UserProfile? = poopMessage.getUserProfile()
            val groupProfile: NamedVersionPacket? = poopMessage.getGroupProfile()
            val sender = bundle.sender
            // A user profile always means NEW_MEMBER; otherwise sequence number 2 is used as a
            // MemberType index, so 1 gives values()[1], while -1 or any out-of-range value gives
            // null.
            val memberTypeAction: Group.Details.MemberType? = if (userProfile != null) {
                Group.Details.MemberType.NEW_MEMBER
            } else {
                if (poopMessage.getSequenceNumber2().toInt() != -1) {
                    Group.Details.MemberType.values().getOrNull(poopMessage.getSequenceNumber2().toInt())
                } else {
                    null
                }
            }

            // Here, we only apply the profile for the sender.
            if (userProfile != null) {
                sender.applyUserProfile(userProfile)
                SQLiteThread.instance.upsertIndividual(sender)
            }

            // The group profile is applied only when the addressee is a Group; any other addressee
            // just logs a warning.
            if (groupProfile != null) {
                if (addressee is Group) {
                    LocalData.updateGroupFromInfo(addressee, groupProfile)
                } else {
                    LogDispatcher.logWarning(
                        "Protocol violation: addressee in POOP.GroupMemberTypeChangeMessage " +
                                "should be a Group",
                        "fatal"
                    )
                }
            }

            bundle.message = GroupMemberTypeChangeMessage(addressee, memberTypeAction)
            bundle.sender = sender
            return bundle
        }
    }
}
