package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.MoPubBannerContainer
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import unnamed.FriendInvitationsAdapter
import unnamed.PrefsHelper

class FriendInvitationsFragment : BaseFragment() {

    companion object {
        val TAG = FriendInvitationsFragment::class.java.simpleName
    }

    private var recyclerView: VerticalDecoratedRecyclerView? = null
    private var adContainer: MoPubBannerContainer? = null

    interface FragmentInterface {
        fun onFriendSelected(friend: Individual, isAFriend: Boolean)
    }

    private var listener: FragmentInterface? = null

    private val events: MutableList<EventObservable.Event> = mutableListOf(
            EventObservable.Event.FRIENDS_CHANGED
    )

    init {
        events.addAll(super.subscribedEvents)
    }

    override val subscribedEvents: List<EventObservable.Event>
        get() = events

    fun refreshFriendsList() {
        FriendUtils.loadPendingInvites { friendsList ->
            withMainActivity {
                val adapter = recyclerView?.adapter as? FriendInvitationsAdapter
                adapter?.updateItems(friendsList)
            }
        }
    }

    fun setHeader(rootView: View) {
        val titleTextView: TextView = rootView.findViewById(R.id.friend_invitations_title)
        titleTextView.typeface = MainActivity.Fonts.semiboldFont

        rootView.findViewById<View>(R.id.friend_invitations_button_back).setOnClickListener {
            withMainActivity {
                activity?.onBackPressed()
            }
        }
    }

    fun setInvitationsRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById<VerticalDecoratedRecyclerView>(R.id.friend_invitations_recycler_view)
        recyclerView?.setItemDecorator()

        recyclerView?.layoutManager = LinearLayoutManager(requireContext())

        val invitationListener = object : FriendInvitationsAdapter.InvitationListener {
            override fun onAcceptOrDecline(invitedFriend: Individual, acceptInvitation: Boolean) {
                FriendUtils.sendFriendMessage(invitedFriend, acceptInvitation)
            }

            override fun hasPendingRequests(): Boolean {
                val hideAssets = PrefsHelper.isHideFriendAvatars(requireContext())
                return hideAssets
            }

            override fun onItemClicked(friend: Individual) {
                listener?.onFriendSelected(friend, true)
            }

            override fun onItemLongClicked(invitedFriend: Individual) {
                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.inviteFriends)

                showFriendActions(invitedFriend)
            }
        }

        FriendUtils.loadPendingInvites { friendRequests ->
            withMainActivity {
                recyclerView?.adapter = FriendInvitationsAdapter(friendRequests, invitationListener)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView?.adapter = null
        recyclerView = null
        adContainer?.releaseAds()
        adContainer = null
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            listener = context as FragmentInterface;
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement FriendInvitationsFragment.FragmentInterface");
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.plato_fragment_friend_invitations, container, false)

        setHeader(rootView)
        setInvitationsRecyclerView(rootView)
        setupAdBanner(rootView)

        return rootView
    }

    fun setupAdBanner(rootView: View) {
        adContainer = rootView.findViewById<MoPubBannerContainer?>(R.id.invitations_ad_container)
        adContainer?.loadBannerIfAllowed(R.string.mopub_banner_unit_games_list)
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)
        when (eventType) {
            EventObservable.Event.FRIENDS_CHANGED -> {
                refreshFriendsList()
            }
            else -> {}
        }
    }

    private fun setRemoveFriend(friend: Individual) {
        withMainActivity {
            PopupUtils.showDelayedDialog(it, R.string.plato_remove_friend, R.string.plato_remove, getString(R.string.plato_remove_friend_text, friend.displayName)) {
                NetworkUtils.addFriend(friend, object : NetworkUtils.CommandListener {

                    override fun onError(message: String?) {
                        showToastResId(R.string.plato_remove_friend_error)
                    }

                    override fun onSuccess() {
                        withMainActivity {
                            val message = getString(R.string.plato_remove_friend_success, friend.displayName)
                            showToast(message)
                        }

                        if (friend.friendStatus == Friend.InviteStatus.INVITED_FROM_ME.ordinal) {
                            FriendUtils.removeFriend(friend)
                        }
                    }
                })
            }
        }
    }

    private fun showFriendActions(friend: Individual) {
        if (App.platoBot != friend && App.platoOfficial != friend) {
            withMainActivity {
                ActionAlertDialogBuilder(it, if (FriendUtils.isFriend(friend)) R.string.plato_remove_friend else R.string.plato_remove_invited_friend) {
                    setRemoveFriend(friend)
                }.show()
            }
        }
    }
}
