package unnamed

/**
 * A public group's membership record, GroupListEntry field 2: the same record as a member's state in a
 * UserStateChange, whose value is the membership id.
 */
typealias Membership = UserState
