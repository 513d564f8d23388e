package unnamed

/**
 * Open, empty subclass of PlaceholderItem that adds no members.
 */
open class FriendInvitationsAdapterBase: PlaceholderItem() {}
