/*
 * Handles a received profile change as a message that is never displayed. handleProfileUpdate
 * applies the payload's profile to the bundle's sender and upserts that individual. It then posts
 * USER_PROFILE_UPDATED with an IndividualEnvelope to the main thread and puts a
 * ProfileUpdateMessage into the bundle it returns.
 */
package unnamed

import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.friends.FriendUtils
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

/**
 * Message reflecting a change in the user's profile.
 */
class ProfileUpdateMessage(addressee: Addressee, oldName: String) : TextMessage(addressee, oldName) {
    override val type = Message.Type.USER_PROFILE_UPDATE

    override fun isDisplayable(bucket: MessageBucket?): Boolean {
        return false
    }

    override fun shouldNotify(bucket: MessageBucket?): Boolean {
        // Notifies only for an Individual who is a friend, and only when a bucket is given.
        return addressee is Individual && FriendUtils.isFriend(addressee as Individual) && bucket != null
    }

    companion object {
        fun handleProfileUpdate(poopMessage: ProfilePayload, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val individual = bundle.sender
            individual.applyUserProfile(poopMessage.profile)
            SQLiteThread.upsertIndividual(individual)

            App.mainHandler.post(object : Runnable {
                override fun run() {
                    EventObservable.dispatchEvent(EventObservable.Event.USER_PROFILE_UPDATED, IndividualEnvelope(individual))
                }
            })

            // A null label becomes an empty string, which is passed as oldName.
            val message = ProfileUpdateMessage(individual, poopMessage.label ?: "")

            bundle.message = message
            bundle.sender = individual
            return bundle
        }
    }

    data class IndividualEnvelope(val individual: Individual) : EventObservable.EventPayload()
}
