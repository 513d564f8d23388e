/*
 * Lets the user pick a friend or a private group to play a chosen game type with. The game type id
 * and a friend-or-group flag come from the arguments built by newInstance, or from the saved state
 * written by onSaveInstanceState. restoreState turns them into selectedGameType and playWithFriend
 * before onCreateView builds anything. With a game type, setupHeader titles the screen and
 * setupList fills the recycler view with friends or groups. Without one, the fragment goes back. A
 * friend click opens a settings popup for the game type, and a group click is passed to the
 * hosting context through GroupSelectionListener.
 */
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
import com.belberix.friends.FriendUtils
import com.belberix.game.type.GameTypeManager
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.IntentUtils
import com.belberix.utils.PopupUtils
import unnamed.GameType
import unnamed.PlayWithAdapter
import unnamed.PrivateGroupAdapter
import unnamed.Selector
import unnamed.StringUtils

class PlayWithFragment : BaseFragment() {
    //////////////////////////////////////////////////////////////////////////////////////////
    // Model
    //////////////////////////////////////////////////////////////////////////////////////////
    private var selectedGameType: GameType? = null

    //////////////////////////////////////////////////////////////////////////////////////////
    // Views
    //////////////////////////////////////////////////////////////////////////////////////////
    private var recyclerView: VerticalDecoratedRecyclerView? = null

    //////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////////
    private var listener: GroupSelectionListener? = null

    // Flag indicating whether the screen should display friends or groups.
    private var playWithFriend = true

    // Callback for when a group is selected
    interface GroupSelectionListener {
        // Called when a group is selected.
        fun onGroupSelected(group: PrivateGroup)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the id is stored, under the key restoreState reads back with getString; without a
        // game type only the flag is written.
        if (selectedGameType != null) {
            outState.putSerializable("game_type_id", selectedGameType!!.id)
        }
        outState.putBoolean("play_with_friend", playWithFriend)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference here means a friends callback from setupList that runs later
        // finds it null and sets no adapter.
        recyclerView = null
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, group selections from the adapter reach no listener and are ignored.
        listener = null
    }

    /**
     * Arguments take priority over saved state. The saved bundle is read only when the arguments
     * gave no game type, and in that case its flag also replaces the argument flag. For example,
     * arguments holding game_type_id and play_with_friend false leave the saved bundle unread.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        val bundle = arguments
        if (bundle != null) {
            val gameTypeId = bundle.getString("game_type_id")
            if (gameTypeId != null) {
                // If getLatestGameType returns null here, selectedGameType stays null and the
                // saved bundle is tried next.
                selectedGameType = GameTypeManager.getLatestGameType(gameTypeId)
            }
            // The current value is the default, so a missing key keeps true or whatever was
            // already set.
            playWithFriend = bundle.getBoolean("play_with_friend", playWithFriend)
        }

        if (savedInstanceState != null) {
            if (selectedGameType == null) {
                val gameTypeId = savedInstanceState.getString("game_type_id")
                if (gameTypeId != null) {
                    selectedGameType = GameTypeManager.getLatestGameType(gameTypeId)
                }
                playWithFriend = savedInstanceState.getBoolean("play_with_friend", playWithFriend)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The host must implement GroupSelectionListener. A failed cast is rethrown with a
            // message that names the interface.
            listener = context as GroupSelectionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + GroupSelectionListener::class.java.simpleName)
        }
    }

    private fun setupHeader(view: ViewGroup) {
        val title = view.findViewById<TextView>(R.id.play_with_title)
        // The title follows the flag: the friend string when true, the group string when false.
        title.setText(getString(if (playWithFriend) R.string.plato_play_with_friend else R.string.plato_play_with_group))
        title.setTypeface(MainActivity.Fonts.instance.semiboldFont)

        // If getActivity() returns null, the click does nothing.
        view.findViewById<View>(R.id.play_with_button_back).setOnClickListener { v -> withMainActivity { getActivity()?.onBackPressed() } }
    }

    private fun inviteFriends() {
        // Offline, no request is made and only the offline toast appears.
        if (NetworkUtils.instance.isConnected()) {
            NetworkUtils.instance.fetchAppInvitation({ message ->
                withMainActivity { activity ->
                    IntentUtils.instance.shareText(activity, message.orEmpty())
                }
            }, { errorMessage ->
                if (errorMessage != null && !StringUtils.isBlank(errorMessage)) {
                    App.showToastText(errorMessage)
                }
            })
        } else {
            App.showToastRes(R.string.plato_offline)
        }
    }

    private fun setupList(view: View) {
        recyclerView = view.findViewById(R.id.friends_or_groups_recycler_view)
        if (recyclerView != null) {
            // The decorator is applied only when the layout contains this view.
            recyclerView!!.setItemDecorator()
        }

        recyclerView?.layoutManager = LinearLayoutManager(context)

        if (playWithFriend) {
            // The adapter is set inside the callback, so the list stays empty until getFriends
            // delivers friends.
            FriendUtils.instance.getFriends(false) { friends -> recyclerView?.adapter = PlayWithAdapter(friends, object : PlayWithAdapter.PlayWithCallback {
                override fun onFriendClicked(friend: Individual) {
                    // The local copy allows a smart cast. Without a game type, a friend click
                    // opens nothing.
                    val gameType = selectedGameType;
                    if(gameType != null) {
                        withMainActivity { activity -> PopupUtils.instance.showSettingsPopup(activity, gameType, friend) }
                    }
                }

                override fun onAddFriendClicked() {
                    withMainActivity { activity -> PopupUtils.instance.showAddFriendDialog(activity) }
                }

                override fun onInviteFriendClicked() {
                    inviteFriends()
                }
            }) }
        } else {
            // The realm is opened only for this query and closed before the adapter is built.
            val realm = RealmData.store.openRealm()
            val privateGroups = GroupManager.instance.getPrivateGroups(realm)
            realm.close()
            // The selector returns Unit whether or not a listener is present, so a selection made
            // after detach is dropped.
            recyclerView?.adapter = PrivateGroupAdapter(privateGroups, object : Selector<PrivateGroup, Unit> { override fun select(p1: PrivateGroup): Unit = listener?.onGroupSelected(p1) ?: Unit })
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is cast to ViewGroup because setupHeader takes one; attachToRoot is false
        // because the fragment framework adds the view itself.
        val view = inflater.inflate(R.layout.plato_fragment_play_with, container, false) as ViewGroup

        // This must run before the check below, which depends on selectedGameType having been
        // restored.
        restoreState(savedInstanceState)
        if (selectedGameType == null) {
            // The inflated view is still returned, but it has no header text, click handlers or
            // list.
            goBack()
        } else {
            setupHeader(view)
            setupList(view)
        }

        return view
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Static
    //////////////////////////////////////////////////////////////////////////////////////////
    companion object {
        private val TAG: String = PlayWithFragment::class.java.simpleName

        val tag: String
            get() = TAG

        /**
         * This writes the two argument keys that restoreState reads first.
         */
        fun newInstance(gameTypeId: String, playWithFriend: Boolean): PlayWithFragment {
            val fragment = PlayWithFragment()

            val args = Bundle()
            args.putString("game_type_id", gameTypeId)
            args.putBoolean("play_with_friend", playWithFriend)
            fragment.arguments = args

            return fragment
        }
    }
}
