/*
 * Addresses a message to a user, group, private group or game with a numeric kind plus a string
 * key. It also carries an optional addressee that clone shares by reference and that isSameAs
 * compares.
 */
package unnamed

import com.belberix.addressee.Addressee
import plato.lib.common.UUID

class MessageTarget(val kind: Int, val key: String) : Cloneable {

    var addressee: Addressee? = null

    public override fun clone(): MessageTarget {
        val t = MessageTarget(kind, key)

        t.addressee = addressee

        return t
    }

    /**
     * Kind and key must match first, then the addressees' safeName and pictureToken; two null
     * addressees count as the same.
     */
    fun isSameAs(another: MessageTarget): Boolean {
        if (kind != another.kind || key != another.key) {
            return false
        }

        return if (addressee?.safeName != another.addressee?.safeName) {
            false
        } else addressee?.pictureToken == another.addressee?.pictureToken

    }

    /**
     * Kind codes are 1 for a user, 2 for a group, 3 for a private group and 4 for a game; UUIDs
     * become keys through toString.
     */
    companion object {

        fun forPrivateGroup(groupId: UUID): MessageTarget {
            return MessageTarget(3, groupId.toString())
        }

        fun forGroup(groupId: UUID): MessageTarget {
            return MessageTarget(2, groupId.toString())
        }

        fun forUser(userId: UUID): MessageTarget {
            return MessageTarget(1, userId.toString())
        }

        fun forGame(gameId: String): MessageTarget {
            return MessageTarget(4, gameId)
        }
    }
}
