/*
 * Built-in bot contact with a fixed id string, a preset name, a profile already marked requested
 * and FRIEND status.
 */
package com.belberix.addressee

import com.belberix.friends.Friend

@Suppress("PropertyName")
class PlatoBot : Individual("platobot") {
    /**
     * The setter discards every value, so pictureToken always reads null, even after
     * applyUserProfile.
     */
    override var pictureToken: String?
        get() = null
        set(value) {}

    init {
        name = "PlatoBot"
        requestedProfile = true
        friendStatus = Friend.InviteStatus.FRIEND.ordinal
    }
}
