/*
 * Builds the header of a public profile list, showing another user's avatar, banner, name, effects
 * and bio, plus one friend-request control chosen from that user's friend status. The adapter
 * keeps its own copy of the user. refreshFromLocalData updates that copy's friend status from the
 * local cache and rebinds only the header when the status changed. Button clicks are not handled
 * here; they are passed up through the two callbacks given to the constructor.
 */
package com.belberix.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.addressee.supplemental.SupplementalProfileManager
import com.belberix.friends.Friend
import com.belberix.iap.UserEffectsCollection
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import unnamed.PlayerPictures
import unnamed.ProfileLevelAdapter

/**
 * The flag passed to the base class is computed once at construction, so later changes to the
 * user's effects do not change it.
 */
class PublicProfileAdapter(
        user: Individual,
        private val addButtonEnabled: Boolean,
        private val onAddFriendButtonClicked: () -> Unit,
        private val onFriendInvitationAnswered: (Individual, Boolean) -> Unit
) : ProfileLevelAdapter(UserEffectsCollection.hasUnlimitedLevelsFor(user)) {
    /**
     * Copy of the given user; its friend status is updated locally
     */
    private val user = user.clone()

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateLayout(parent, R.layout.item_profile_header_public)
        return ProfileHeaderHolder(view)
    }

    fun refreshFromLocalData() {
        // The cache lookup is keyed by the user's JSON string; when nothing is cached, the method
        // returns without changing anything.
        val addressee = LocalData.getCachedAddressee(user.toJsonString())

        if (addressee != null) {
            // A cached entry must be an Individual, otherwise this cast throws.
            val individual = addressee as Individual
            val friendStatus = individual.friendStatus
            // Only a change in friend status rebinds the header, so repeated calls with the same
            // status redraw nothing.
            if (user.friendStatus != friendStatus) {
                user.friendStatus = friendStatus
                refreshHeader()
            }
        }
    }

    override fun bindHeaderViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val holder = viewHolder as ProfileHeaderHolder
        /* Set avatar profile photo */
        PlayerPictures.setAddresseePicture(holder.avatarView, user)
        PlayerPictures.setIndividualBanner(holder.bannerView, user)
        holder.usernameView.text = user.safeName
        holder.userEffectsLayout.setCollection(user.effects)

        // One display style object both styles the bio view and supplies its text color.
        val chatBubbleStyle = UserEffectsCollection.getDisplayStyle(user)
        chatBubbleStyle.applyTo(holder.bioView)
        holder.bioView.setTextColor(chatBubbleStyle.messageColor)

        SupplementalProfileManager.loadProfile(user.id) { profile ->
            val bio = profile?.bio ?: ""
            // A missing profile and a blank bio are treated alike, so a bio of only spaces hides
            // the bubble.
            if (bio.isBlank()) {
                holder.bioView.visibility = View.GONE
            } else {
                holder.bioView.text = bio
                holder.bioView.visibility = View.VISIBLE
            }
        }

        // The current user's own profile shows no friend controls.
        if (user == App.me) {
            holder.hideActionButtons()
        } else {
            // friendStatus holds an invite status ordinal. Any status other than the four handled
            // here leaves the controls as the previous bind left them.
            val inviteStatus = Friend.InviteStatus.fromOrdinal(user.friendStatus)
            when (inviteStatus) {
                Friend.InviteStatus.NONE -> holder.showAddButton(addButtonEnabled, onAddFriendButtonClicked)
                Friend.InviteStatus.INVITED_FROM_ME -> holder.showInvitationSent()
                Friend.InviteStatus.INVITED_TO_ME -> holder.showInvitationActions(user, onFriendInvitationAnswered)
                Friend.InviteStatus.FRIEND -> holder.showFriendStatus()
                else -> {
                }
            }
        }
    }

    /**
     * Looks up each header view once. The casts and !! mean the layout must contain every one of
     * these ids.
     */
    class ProfileHeaderHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val avatarView = rootView.findViewById<View>(R.id.profile_picture) as SimpleDraweeView
        val bannerView = rootView.findViewById<View>(R.id.profile_banner) as SimpleDraweeView
        val usernameView = rootView.findViewById<TextView>(R.id.profile_username_text_view)!!
        val userEffectsLayout = rootView.findViewById<UserEffectsLayout>(R.id.user_effects_layout)!!
        val bioView = rootView.findViewById<TextView>(R.id.bio_bubble_text_view)!!

        val friendRequestStatus = rootView.findViewById<TextView>(R.id.friend_request_status_text_view)!!
        val addFriendButton = rootView.findViewById<Button>(R.id.send_friend_request_button)!!

        val declineButton = rootView.findViewById<FrameLayout>(R.id.invited_friend_decline)!!
        val acceptButton = rootView.findViewById<FrameLayout>(R.id.invited_friend_accept)!!
        val answerButtonsContainer = rootView.findViewById<ViewGroup>(R.id.answer_buttons_container)!!

        /**
         * Fonts are set once per holder rather than on every bind.
         */
        init {
            usernameView.typeface = MainActivity.Fonts.instance.semiboldFont
            bioView.typeface = MainActivity.Fonts.instance.regularFont
            friendRequestStatus.typeface = MainActivity.Fonts.instance.regularFont
        }

        fun hideActionButtons() {
            friendRequestStatus.visibility = View.GONE
            addFriendButton.visibility = View.GONE
            answerButtonsContainer.visibility = View.GONE
        }

        /**
         * Each show method sets the visibility of the status text, the add button and the answer
         * buttons, so rebinding to another status leaves no stale control visible.
         */
        fun showFriendStatus() {
            val context = friendRequestStatus.context
            // Lowercasing then capitalizing turns, for example, "FRIEND ADDED" into "Friend
            // added".
            val acceptedText = context.getString(R.string.public_profile_add_accepted).toLowerCase()
            friendRequestStatus.text = acceptedText.capitalize()
            friendRequestStatus.visibility = View.VISIBLE

            addFriendButton.visibility = View.GONE

            answerButtonsContainer.visibility = View.GONE
        }

        fun showInvitationSent() {
            friendRequestStatus.setText(R.string.Friend_invitation_sent)
            friendRequestStatus.visibility = View.VISIBLE

            addFriendButton.visibility = View.GONE

            answerButtonsContainer.visibility = View.GONE
        }

        fun showInvitationActions(invitedFriend: Individual, onFriendInvitationAnswered: (Individual, Boolean) -> Unit) {
            friendRequestStatus.setText(R.string.plato_added_friend_text)
            friendRequestStatus.visibility = View.VISIBLE

            answerButtonsContainer.visibility = View.VISIBLE
            // Both listeners capture this user; decline reports false and accept reports true.
            declineButton.setOnClickListener {
                onFriendInvitationAnswered(invitedFriend, false)
            }
            acceptButton.setOnClickListener {
                onFriendInvitationAnswered(invitedFriend, true)
            }

            addFriendButton.visibility = View.GONE
        }

        fun showAddButton(enabled: Boolean, onAddFriendButtonClicked: () -> Unit) {
            // When disabled, the button is hidden and no listener is set.
            if (enabled) {
                addFriendButton.setOnClickListener {
                    onAddFriendButtonClicked()
                }
                addFriendButton.visibility = View.VISIBLE
            } else {
                addFriendButton.visibility = View.GONE
            }
            answerButtonsContainer.visibility = View.GONE
            friendRequestStatus.visibility = View.GONE
        }
    }
}
