package unnamed

/** The stored fields of a private-group membership, as GroupMembershipKey declares them. */
interface GroupKeyAccess {
    var groupId: String
    var publicUserId: String
    var membershipValue: Int
    var key: String
}
