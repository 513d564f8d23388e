/*
 * Open subclass of FriendInvitationsAdapterBase that adds no members of its own.
 */
package unnamed

open class DefaultLayout() : FriendInvitationsAdapterBase()
