/*
 * Holds a user's id, version and text; the secondary constructor builds it from a UserProfilePair,
 * using an empty string when the profile name is null.
 */
package unnamed

import com.belberix.App
import plato.lib.common.UUID

class ProfileInfo(
    val userId: UUID,
    var version: UUID,
    var bio: String
) {
    constructor(event: UserProfilePair) : this(
        App.marshalUUID(event.user.uuid),
        App.marshalUUID(event.user.version),
        event.profile.name ?: ""
    )
}
