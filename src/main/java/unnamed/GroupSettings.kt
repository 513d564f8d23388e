/*
 * Realm-stored settings for one group, with online and notify flags for messages, tables and
 * members. A new instance gets a random UUID as its group id and has messages online and notify
 * switched on; withGroupId replaces the id. Only the message flags have update methods here, while
 * clone copies all six flags and the id.
 */
package unnamed

import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID

open class GroupSettings : BaseMessage(), Cloneable, GroupSettingsLike {

    @PrimaryKey
    var groupId: String? = null

    private var isMessagesOnline: Boolean = false
    private var isTablesOnline: Boolean = false
    private var isMembersOnline: Boolean = false


    var isMessagesNotify: Boolean = false
        private set

    var isTablesNotify: Boolean = false
        private set

    var isMembersNotify: Boolean = false
        private set

    /**
     * Runs on every construction, including the one inside clone, which then overwrites these
     * values with the source's.
     */
    init {
        groupId = UUID.randomUUID().toString()
        isMessagesOnline = true
        isMessagesNotify = true
    }

    /**
     * Reports only the messages flag; the table and member flags play no part.
     */
    fun isOnline(): Boolean
            = isMessagesOnline

    fun withGroupId(groupId: UUID) = apply {
        this.groupId = groupId.toString()
    }

    fun updateMessagesNotify(b: Boolean) {
        isMessagesNotify = b
    }

    fun updateMessagesOnline(b: Boolean) {
        isMessagesOnline = b
    }

    /**
     * Gives one line per group, e.g. "Messages Settings <true, true>" for a fresh instance.
     */
    override fun toString(): String {

        val sb = StringBuilder()
        sb.append("GroupId: ")
        sb.append(groupId)
        sb.append(" \n")
        sb.append("Messages Settings <")
        sb.append(isMessagesOnline)
        sb.append(", ")
        sb.append(isMessagesNotify)
        sb.append("> \n")

        sb.append("Table Settings <")
        sb.append(isTablesOnline)
        sb.append(", ")
        sb.append(isTablesNotify)
        sb.append("> \n")

        sb.append("Members Update Settings <")
        sb.append(isMembersOnline)
        sb.append(", ")
        sb.append(isMembersNotify)
        sb.append("> \n")

        return sb.toString()
    }

    /**
     * The new instance draws its own random id in init, so each field is copied after construction
     * to make the copy match the source.
     */
    public override fun clone(): GroupSettings {
        val result = GroupSettings()

        result.groupId = groupId
        result.isMessagesOnline = isMessagesOnline
        result.isTablesOnline = isTablesOnline
        result.isMembersOnline = isMembersOnline
        result.isMessagesNotify = isMessagesNotify
        result.isTablesNotify = isTablesNotify
        result.isMembersNotify = isMembersNotify

        return result
    }

    companion object {
        /**
         * Maps setting names to numeric keys, e.g. "tablesSettingOnline" to 52.
         */
        val PUBLIC_CUSTOM_ONLINE_STATES = mapOf(
                "messagesSettingOnline" to 51L,
                "tablesSettingOnline" to 52L,
                "membersUpdateSettingOnline" to 77L
        )
    }
}
