/*
 * Callback contract for code that tracks a user group's state and membership changes.
 */
package unnamed

import com.belberix.rooms.PrivateGroup
import plato.lib.common.UUID

public interface UserGroupListener {

    public fun onClear()

    public fun onRefresh()

    public fun onStateChanged(isEnabled: Boolean)

    public fun onGroupJoined(group: PrivateGroup)

    public fun onUserRemoved(userId: UUID)

}
