/*
 * Builds a screen for creating a private group. The user enters a name and description through
 * dialogs, picks a picture and selects friends, and a create button sends the group to the server.
 * onCreateView wires the header, picture, text fields, switch and member list in that order, and
 * onResume fills the member list from the friends list. One text watcher on both text views
 * re-checks after each edit that both are non-empty and enables or disables the create button to
 * match. On create, the selected users, a random group id, the picture token and policies built
 * from this fragment go to NetworkUtils; success registers the group locally and sends
 * invitations, while failure shows a toast and re-enables the button.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.event.EventObservable
import com.belberix.friends.FriendUtils
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.logging.useractivity.UserActivityLogger.UserActivityName
import com.belberix.network.NetworkUtils
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.AvatarFragment.AvatarsType
import com.belberix.ui.full.MainActivity.Fonts
import com.belberix.ui.full.MainActivity.Palette
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.DeveloperTools
import com.belberix.utils.PopupUtils
import com.plato.android.R
import plato.lib.common.UUID
import unnamed.Cancellable
import unnamed.EmptyTextWatcher
import unnamed.FavoritesManager
import unnamed.LogDispatcher
import unnamed.MembershipPolicyFactory
import unnamed.OpenGroupEvent
import unnamed.PerfTracer
import unnamed.PlayerPictures
import unnamed.GroupMemberAdapter

class PrivateGroupCreateFragment : BasePictureEditFragment(), Cancellable {
    private var groupNameView : TextView? = null
    private var groupDescriptionView : TextView? = null
    private var allowAllAddSwitch: SwitchCompat? = null

    /**
     * Set in initBody; any counter update before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var addFriendsToGroupCounter: TextView
    private lateinit var groupImage: SimpleDraweeView
    /**
     * Set in initImageViews to a random default and replaced by uploadPictureWithToken.
     * createGroup and refreshGroupPicture read it, so initImageViews must run before either of
     * them.
     */
    private lateinit var pictureToken: String

    /**
     * Shared by the name and description views, so an edit in either field re-runs the same check
     * on both.
     */
    private val textWatcher = object : EmptyTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            validateAndUpdateCreateButton()
        }
    }

    private var createButton: TextView? = null

    // Reflects the "allow all to add" switch state
    override val isCancelled: Boolean get() {
        return allowAllAddSwitch?.isChecked?:false
    }

    interface FragmentCallback

    override fun getAvatarsType(): AvatarsType {
        return AvatarsType.GROUP
    }

    override fun getPhotoSubtitle(): String {
        return resources.getString(R.string.private_group_change_picture_as_title)
    }

    /**
     * A view that is still null counts as empty here, so the button stays disabled until both
     * views exist and hold text.
     */
    private fun validateAndUpdateCreateButton() {
        val isEmpyName = groupNameView?.text.isNullOrEmpty()
        val isEmptyDescription = groupDescriptionView?.text.isNullOrEmpty()

        if (!isEmpyName && !isEmptyDescription) {
            enableCreateButton()
        } else {
            disableCreateButton()
        }
    }

    private fun createGroup() {
        // The name and description are checked again here, so a click can never send an empty name
        // or description.
        val name = groupNameView?.text.toString()
        val description = groupDescriptionView?.text.toString()
        if (name.isEmpty() || description.isEmpty()) {
            return
        }


        // The selection lives in the adapter set up in initBody. Without the recycler in the view,
        // nothing is sent.
        view?.findViewById<VerticalDecoratedRecyclerView>(R.id.group_add_member_recycler)?.also { recyclerView ->
            val adapter = (recyclerView.adapter as GroupMemberAdapter)
            val selectedUsers = adapter.getSelectedUsers()
            // The id is made on the client and reused in both callbacks, so success can favorite
            // the group, update profiles and send invitations without any id from the server.
            val groupId = UUID.randomUUID()

            // The fragment itself is handed over as the Cancellable; its isCancelled reports the
            // allow-all-add switch.
            val policies = MembershipPolicyFactory().buildPolicies(this)

            // Disabled before the request so repeated taps cannot start a second create; only the
            // fail path turns it back on.
            disableCreateButton()
            NetworkUtils.instance.createGroup(
                groupId,
                name,
                description,
                pictureToken,
                policies,
                success@ { groupList ->
                    FavoritesManager.addFavorite(PrivateGroup(groupId)) {}
                    // The event carries an OpenGroupEvent when the callback yields a list, and
                    // null otherwise.
                    GroupManager.instance.updatePublicGroupList(groupList) { privateGroups ->
                        EventObservable.dispatchEvent(
                            EventObservable.Event.PRIVATE_GROUP_LIST,
                            privateGroups?.let { group -> OpenGroupEvent(group) })
                    }

                    // Only the user ids go to the profile update, while the invitations take the
                    // full user objects.
                    GroupManager.instance.updateUserProfiles(groupId, selectedUsers.map { it.id })
                    GroupManager.instance.sendGroupInvitations(groupId, selectedUsers)
                    UserActivityLogger.logActivity(UserActivityName.createdGroup)
                }, fail@ { error ->
                    LogDispatcher.logWarning(
                        "Failed to create group: $error. " +
                                "Name: $name, " +
                                "Desc: $description, " +
                                "Pic: $pictureToken", "error"
                    )
                    
                    // The failure may arrive after the fragment has been left, so the toast and
                    // button reset go through the main activity.
                    withMainActivity { 
                        showToastResId(R.string.private_group_create_fail)
                        enableCreateButton()
                    }
                })

            // Runs right after the request is issued, without waiting for its result, so the
            // screen closes before success or failure comes back.
            activity?.onBackPressed()
        }
    }

    private fun disableCreateButton() {
        createButton?.setTextColor(Palette.instance.offColor)
        createButton?.isEnabled = false
    }

    private fun enableCreateButton() {
        createButton?.setTextColor(Palette.instance.darkBlueColor)
        createButton?.isEnabled = true
    }

    /**
     * Friends arrive in a callback that may come late, so the list is filled only while the
     * fragment is still added and visible.
     */
    private fun refreshAddMemberList() {
        FriendUtils.instance.getFriends(includePlatoBot = false) { friendsList ->
            if (friendsList.isEmpty()) {
                // With no friends, the body container keeps its layout visibility and the adapter
                // gets no users.
                return@getFriends
            }
    
            val rootView = view?.takeIf { isAdded && isVisible }
            if (rootView != null) {
                val body_container = rootView.findViewById<ConstraintLayout>(R.id.body_container)
                val group_add_member_recycler = rootView.findViewById<VerticalDecoratedRecyclerView>(R.id.group_add_member_recycler)
    
                rootView.findViewById<TextView>(R.id.group_add_member_title).typeface =
                    Fonts.instance.boldFont
                rootView.findViewById<TextView>(R.id.plato_create_group_counter_text).typeface =
                    Fonts.instance.regularFont
    
                body_container.visibility = View.VISIBLE
                (group_add_member_recycler.adapter as GroupMemberAdapter).updateUsers(friendsList)
            }
        }

    }

    // Renders the picture through a placeholder group that only carries the picture token
    private fun refreshGroupPicture() {
        PlayerPictures.setPrivateGroupPicture(groupImage, PrivateGroup("0").also { it.pictureToken = pictureToken })
    }

    private fun initAllowAddSwitch(root: View) {
        allowAllAddSwitch = root.findViewById(R.id.allow_all_add_switch)
    }

    /**
     * The counter shows the clicked position plus one. For example, a click at position 2 shows
     * "3/100".
     */
    private fun onMemberClick(position: Int) {
        updateMemberCounter(position+1)
    }

    private fun updateMemberCounter(position: Int) {
        // The cap of 100 is only text here; no limit on selection is enforced in this code.
        addFriendsToGroupCounter.text = "$position/100 ${getString(R.string.plato_members)}"
    }
    
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The member list is refreshed on every resume, so friends gained while away appear when
        // the user comes back.
        refreshAddMemberList()
    }

    private fun initBody(root: View) {
        val recycler = root.findViewById<VerticalDecoratedRecyclerView>(R.id.group_add_member_recycler)
        recycler.setItemDecorator()

        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = GroupMemberAdapter { position ->
            onMemberClick(position)
        }


        addFriendsToGroupCounter = root.findViewById(R.id.plato_create_group_counter_text)
        // Starts at "1/100" before any member is clicked.
        updateMemberCounter(1)
    }

    private fun initDescriptionViews(root: View) {
        groupDescriptionView = root.findViewById(R.id.group_description)
        groupDescriptionView?.typeface = Fonts.instance.regularFont
        groupDescriptionView?.addTextChangedListener(textWatcher)
        
        val groupDescriptionRequired = root.findViewById<TextView>(R.id.group_description_required)
        groupDescriptionRequired.typeface = Fonts.instance.regularFont

        val descriptionContainer = root.findViewById<ViewGroup>(R.id.group_description_container)
        root.findViewById<TextView>(R.id.group_description_label).typeface = Fonts.instance.boldFont
        root.findViewById<TextView>(R.id.edit_description_label).typeface = Fonts.instance.semiboldFont
        // Text comes only through the dialog. An empty result hides the view and shows the
        // "required" label, and setting the text then fires the watcher.
        descriptionContainer.setOnClickListener {
            PopupUtils.instance.showPrivateGroupDescriptionDialog(
                activity,
                groupDescriptionView?.text?.toString(),
                stringApplied = { text ->
                    if (text.isNotEmpty()) {
                        groupDescriptionView?.visibility = View.VISIBLE
                        groupDescriptionRequired.visibility = View.GONE
                    } else {
                        groupDescriptionView?.visibility = View.GONE
                        groupDescriptionRequired.visibility = View.VISIBLE
                    }
                    groupDescriptionView?.text = text
                })
        }

        // Dev builds prefill the description and validate at once, since the watcher's result
        // alone would miss the hidden "required" label.
        if (DeveloperTools.instance.isDev) {
            groupDescriptionView?.text = "TestGroupDescription"
            groupDescriptionView?.visibility = View.VISIBLE
            groupDescriptionRequired.visibility = View.GONE
            validateAndUpdateCreateButton()
        }
    }

    private fun initImageViews(root: View) {
        groupImage = root.findViewById(R.id.private_group_image)
        groupImage.setOnClickListener {
            chooseAvatar()
        }
        // Gives the group a random default picture, so a token exists even if the user never picks
        // one.
        pictureToken = PlayerPictures.getRandomPrivateGroupName(resources)
        refreshGroupPicture()
    }

    private fun initHeaderViews(root: View) {
        root.findViewById<TextView>(R.id.header_title).typeface = Fonts.instance.semiboldFont
        createButton = root.findViewById(R.id.header_create)
        createButton?.typeface = Fonts.instance.boldFont
        createButton?.setOnClickListener {
            createGroup()
        }
        // Runs before the name and description views exist, so the button always starts disabled.
        // Later init steps and the watcher enable it.
        validateAndUpdateCreateButton()

        root.findViewById<ImageButton>(R.id.header_back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun initNameViews(root: View) {
        groupNameView = root.findViewById(R.id.group_name)
        groupNameView?.typeface = Fonts.instance.semiboldFont
        groupNameView?.addTextChangedListener(textWatcher)

        val groupNameRequired = root.findViewById<TextView>(R.id.group_name_required)
        groupNameRequired.typeface = Fonts.instance.regularFont
        root.findViewById<TextView>(R.id.group_name_label).typeface = Fonts.instance.boldFont
        root.findViewById<TextView>(R.id.edit_name_label).typeface = Fonts.instance.semiboldFont

        val nameContainer = root.findViewById<ViewGroup>(R.id.group_name_container)

        nameContainer.setOnClickListener {
            PopupUtils.instance.showPrivateGroupNameDialog(
                activity,
                groupNameView?.text?.toString(),
                stringApplied = { text ->
                    if (text.isNotEmpty()) {
                        groupNameView?.visibility = View.VISIBLE
                        groupNameRequired.visibility = View.GONE
                    } else {
                        groupNameView?.visibility = View.GONE
                        groupNameRequired.visibility = View.VISIBLE
                    }

                    groupNameView?.text = text
                })
        }

        if (DeveloperTools.instance.isDev) {
            // Adds the last two digits of the current time in milliseconds, so a time ending in
            // 4237 gives "TestGroup37".
            groupNameView?.text = "TestGroup${System.currentTimeMillis() % 100}"
            groupNameView?.visibility = View.VISIBLE
            groupNameRequired.visibility = View.GONE
            validateAndUpdateCreateButton()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting context is required to implement FragmentCallback
        try {
            // The cast result is unused. Only the check matters, and a failure is rethrown with
            // the host named in the message.
            context as FragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FragmentCallback")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val trace = PerfTracer.startTrace("PrivateGroupCreateFragment.onCreateView")
        val root = inflater.inflate(R.layout.plato_fragment_private_group_edit, container, false)

        // The header goes first so createButton exists before the dev prefills in the name and
        // description steps call validateAndUpdateCreateButton.
        initHeaderViews(root)
        initImageViews(root)
        initNameViews(root)
        initDescriptionViews(root)
        initAllowAddSwitch(root)
        initBody(root)

        UserActivityLogger.logActivity(UserActivityName.createGroup)
        trace.stop()
        return root
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A name or description kept over a rebuilt view hides its "Required" label, as entering it did.
        view?.also { root ->
            if (!groupNameView?.text.isNullOrEmpty()) root.findViewById<View>(R.id.group_name_required).visibility = View.GONE
            if (!groupDescriptionView?.text.isNullOrEmpty()) root.findViewById<View>(R.id.group_description_required).visibility = View.GONE
        }
    }

    /**
     * Only the token is used; userActivityName is ignored. The new token is kept for createGroup
     * and shown at once.
     */
    override fun uploadPictureWithToken(pictureToken: String,     userActivityName: UserActivityName) {
        this.pictureToken = pictureToken
        refreshGroupPicture()
    }

    companion object {
        /**
         * The class's simple name, "PrivateGroupCreateFragment", for callers that tag or find this
         * fragment.
         */
        val TAG: String = PrivateGroupCreateFragment::class.java.simpleName
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
