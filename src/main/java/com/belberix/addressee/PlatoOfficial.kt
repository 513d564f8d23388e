/*
 * Built-in news contact with a fixed id string and preset fields, and its pictureToken stays
 * writable.
 */
package com.belberix.addressee

import com.belberix.friends.Friend

class PlatoOfficial : Individual("plato") {
    init {
        name = "Plato News"
        requestedProfile = true
        friendStatus = Friend.InviteStatus.FRIEND.ordinal
    }
}
