/*
 * Edits a private group's name, description and picture, starting from a group ID that comes from
 * the fragment arguments or the saved instance state. onCreateView first loads the group from a
 * Realm opened when the fragment is constructed, then copies its name, description and picture
 * token into editable fields, then binds the views. A Realm change listener keeps the views and
 * fields in step with later changes to the stored group. Dialog edits and picture uploads write
 * into the same fields. The save button sends those fields, plus a policy set built from this
 * fragment, to the network layer and then leaves the screen.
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
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PrivateMembership
import com.belberix.utils.PopupUtils
import unnamed.Cancellable
import unnamed.EmptyTextWatcher
import unnamed.ExceptionUtils
import unnamed.MembershipPolicySet
import unnamed.LogDispatcher
import unnamed.MembershipPolicyFactory
import unnamed.PerfTracer
import unnamed.PlayerPictures
import unnamed.PrivateGroupRealm
import io.realm.Realm
import io.realm.RealmChangeListener
import unnamed.UserGroupListener

/*
 * The host context must implement UserGroupListener, otherwise onAttach throws ClassCastException.
 */

private val privateGroupEditTag = PrivateGroupEditFragment::class.java.simpleName

class PrivateGroupEditFragment : BasePictureEditFragment(), Cancellable {

    companion object {
        val TAG get() = privateGroupEditTag

        /**
         * The ID is put under the same Bundle key that restoreGroup reads and onSaveInstanceState
         * writes, so the three must stay identical.
         */
        fun newInstance(groupId: String): PrivateGroupEditFragment {
            val fragment = PrivateGroupEditFragment()
            val args = Bundle()
            args.putString("ARGUMENT_PRIVATE_GROUP_ID", groupId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Opened per fragment instance at construction and closed only in onDestroy, so every Realm
     * object taken from it is only valid until then.
     */
    private val realm: Realm = RealmData.openRealm()
    /**
     * The live Realm object that the change listener is attached to; privateGroup is a snapshot
     * built from it.
     */
    private var groupRealm: PrivateGroupRealm? = null

    private lateinit var privateGroup: PrivateGroup

    private var callback: UserGroupListener? = null

    /**
     * Filled asynchronously by loadExistingGroupAcl and stays null until that fetch answers.
     */
    private var groupAcl: MembershipPolicySet? = null

    private var saveButton: TextView? = null

    private var nameView: TextView? = null

    private var descriptionView: TextView? = null

    private lateinit var groupImage: SimpleDraweeView

    private var allowAddSwitch: SwitchCompat? = null

    /**
     * Working copies of the editable values; these, not the view texts, are what saveGroupDetails
     * sends.
     */
    private var groupName: String? = null
    private var groupDescription: String? = null
    private var pictureToken: String? = null

    // Keeps the views in sync when the group realm object changes
    private val groupListener = object : RealmChangeListener<PrivateGroupRealm?> {
        // Skips updates once the object is no longer valid, which happens when the group is
        // deleted or the Realm is closed.
        override fun onChange(groupRealm: PrivateGroupRealm?) {
            if (this@PrivateGroupEditFragment.groupRealm?.isValid() == true) {
                syncGroupFromRealm()
            }
        }
    }

    override fun getPhotoSubtitle(): String? = requireContext().getString(R.string.private_group_change_picture_as_title)

    override fun getAvatarsType() = AvatarFragment.AvatarsType.GROUP

    /**
     * The result can arrive before or after the switch is bound, so the callback applies it
     * through updateAllowAddSwitch, which does nothing while the switch is still null.
     */
    private fun loadExistingGroupAcl() {
        GroupManager.instance.fetchGroupMemberships(this.privateGroup.id, { result: MembershipPolicySet -> run { groupAcl = result ; updateAllowAddSwitch()} })
    }

    /**
     * Save is enabled only when both the name and description texts are non-empty; a view that is
     * not yet bound counts as empty, so the button stays disabled.
     */
    private fun refreshSaveButton() {
        if (nameView?.text.isNullOrEmpty() ||
                descriptionView?.text.isNullOrEmpty()) {
            saveButton?.setTextColor(MainActivity.Palette.offColor)
            saveButton?.setEnabled(false)

        } else {
            saveButton?.setTextColor(MainActivity.Palette.darkBlueColor)
            saveButton?.setEnabled(true)
        }
    }

    /**
     * Also attached to the description view, so edits to either field re-evaluate the save button.
     */
    private val nameTextWatcher = object : EmptyTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            refreshSaveButton()
        }
    }

    /**
     * Called from both the ACL fetch callback and onCreateView, so the switch gets the member
     * policy whichever of the two finishes last; a missing MEMBER policy leaves it unchecked.
     */
    private fun updateAllowAddSwitch() {
        // Once both the switch and the GroupAcl are available, apply the member policy to the switch
        groupAcl?.apply {
            allowAddSwitch?.apply {
                this.isChecked = getPolicy(PrivateMembership.MEMBER)?.canAddMembers() ?: false
            }
        }
    }

    /**
     * The change flags are computed against the old snapshot before privateGroup is replaced, so
     * only the views whose values differ are rewritten and unchanged fields keep their local
     * state.
     */
    private fun syncGroupFromRealm() {
        if (groupRealm?.isValid() == true) {
            groupRealm?.let { it ->
                val pictureTokenChanged = it.pictureToken != privateGroup.pictureToken
                val nameChanged = it.name != privateGroup.safeName
                val descriptionChanged = it.description != privateGroup.description

                // Later code, such as saving and error logging, reads privateGroup, so it must
                // hold the fresh snapshot before the views are touched.
                privateGroup = PrivateGroup(it)

                if (pictureTokenChanged) {
                    PlayerPictures.setPrivateGroupPicture(groupImage, privateGroup)
                }

                if (nameChanged) {
                    nameView?.text = privateGroup.name
                    groupName = privateGroup.name
                }

                if (descriptionChanged) {
                    descriptionView?.text = privateGroup.description
                    groupDescription = privateGroup.description
                }

            }
        }
    }

    /**
     * Runs once after restoreGroup succeeds, so the working fields start equal to the stored
     * group.
     */
    private fun loadGroupFields() {
        groupName = privateGroup.name
        groupDescription = privateGroup.description
        pictureToken = privateGroup.pictureToken
    }

    /**
     * A null name or description stops the save and reports it through the same path as a network
     * failure, without any request being sent.
     */
    private fun saveGroupDetails() {
        val name = groupName
        if (name == null) {
            showUpdateError("Null group name")
            return
        }
        val description = groupDescription
        if (description == null) {
            showUpdateError("Null group description")
            return
        }
        // The network callback is only used for failures; because the click handler leaves the
        // screen right after this call, any error toast shows up after navigation.
        NetworkUtils.instance.updateGroup(
            privateGroup.id,
            name,
            description,
            pictureToken,
            MembershipPolicyFactory().buildPolicies(this),
            { s: String? -> showUpdateError(s)}
        )
    }

    /**
     * Removing the listeners before closing the Realm keeps onChange from firing against a closed
     * Realm.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Clean up realm listeners
        groupRealm?.removeAllChangeListeners()
        realm.close()
    }

    override val isCancelled get() = allowAddSwitch?.isChecked ?: false

    override fun onDetach() {
        super.onDetach()

        callback = null
    }

    // Load the group realm using the ID passed into the fragment
    // via fragment arguments
    private fun restoreGroup(savedInstanceState: Bundle?): Boolean {
        // Stays null when the fragment has no arguments and there is no saved state, in which case
        // no lookup happens and the method returns false.
        var groupId: String? = null

        arguments?.let {
            groupId = it.getString("ARGUMENT_PRIVATE_GROUP_ID", "")
        }

        // The ID saved on instance state takes precedence over the arguments
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getString("ARGUMENT_PRIVATE_GROUP_ID", "")
        }

        if (groupId != null) {
            // The change listener is registered here, so it exists only when a group ID was found,
            // and onDestroy removes it.
            groupRealm = PrivateGroupDAO.instance.getPrivateGroup(realm, groupId!!)
            groupRealm?.addChangeListener(groupListener)
        }

        // Set local group to match realm
        privateGroup = groupRealm?.let { PrivateGroup(it)} ?: return false

        callback?.onUserRemoved(privateGroup.id)

        // The ACL fetch starts before the view is inflated; updateAllowAddSwitch in onCreateView
        // covers the case where the result arrives first.
        loadExistingGroupAcl()

        return true
    }

    override fun onResume() {
        super.onResume()
        // privateGroup is unset if restoreGroup failed, so lifecycle callbacks check it before
        // reading it.
        if (::privateGroup.isInitialized) {
            callback?.onGroupJoined(privateGroup)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the ID lets restoreGroup prefer it over the arguments when the fragment is
        // recreated.
        if (::privateGroup.isInitialized) outState.putString("ARGUMENT_PRIVATE_GROUP_ID", privateGroup.id.toString())
    }

    private fun initGroupImage(view: View) {
        groupImage = view.findViewById(R.id.private_group_image)
        groupImage.setOnClickListener { this.chooseAvatar() }
        // Needs privateGroup, so it must run after restoreGroup has succeeded.
        PlayerPictures.setPrivateGroupPicture(groupImage, privateGroup)
    }

    private fun initNameViews(view: View){
        nameView = view.findViewById(R.id.group_name)
        nameView?.text = privateGroup.name
        nameView?.typeface = MainActivity.Fonts.semiboldFont
        nameView?.visibility = View.VISIBLE
        nameView?.addTextChangedListener(nameTextWatcher)

        val nameRequired: TextView = view.findViewById(R.id.group_name_required)
        nameRequired.typeface = MainActivity.Fonts.regularFont
        nameRequired.visibility = View.GONE

        view.findViewById<TextView>(R.id.group_name_label).setTypeface(MainActivity.Fonts.boldFont)
        view.findViewById<TextView>(R.id.edit_name_label).setTypeface(MainActivity.Fonts.semiboldFont)
        // The dialog starts from the working field rather than the view text, and its result
        // updates both before re-checking the save button.
        view.findViewById<ViewGroup>(R.id.group_name_container).setOnClickListener {
            PopupUtils.instance.showPrivateGroupNameDialog(activity, groupName) {s ->
                nameView?.text = s
                groupName = s
                refreshSaveButton()
            }
        }
    }

    private fun initAllowAddSwitch(view: View) {
        allowAddSwitch = view.findViewById(R.id.allow_all_add_switch)
    }

    private fun hideBodyContainer(view: View) {
        view.findViewById<ConstraintLayout>(R.id.body_container).visibility = View.GONE
    }

    private fun initDescriptionViews(view: View){
        descriptionView = view.findViewById(R.id.group_description)
        descriptionView?.typeface = MainActivity.Fonts.regularFont
        descriptionView?.text = privateGroup.description
        descriptionView?.visibility = View.VISIBLE
        // Shares the name watcher, so clearing the description also disables save.
        descriptionView?.addTextChangedListener(nameTextWatcher)

        val descriptionRequired: TextView = view.findViewById(R.id.group_description_required)
        descriptionRequired.typeface = MainActivity.Fonts.regularFont
        descriptionRequired.visibility = View.GONE

        view.findViewById<TextView>(R.id.group_description_label).setTypeface(MainActivity.Fonts.boldFont)
        view.findViewById<TextView>(R.id.edit_description_label).setTypeface(MainActivity.Fonts.semiboldFont)
        view.findViewById<ViewGroup>(R.id.group_description_container).setOnClickListener {
            PopupUtils.instance.showPrivateGroupDescriptionDialog(activity, groupDescription) {s ->
                descriptionView?.text = s
                groupDescription = s
                refreshSaveButton()
            }
        }
    }

    private fun showUpdateError(message: String?) {
        // Reads privateGroup.id, so this is only reachable after the group has been restored.
        LogDispatcher.logWarning("Failed to update group: " + privateGroup.id + ". " + message, "error")
        showToastResId(R.string.private_group_update_no_title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The listener is taken from the host context; onDetach clears it again.
            callback = context as UserGroupListener
        } catch(e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement GroupFollowContract")
        }
    }

    private fun initHeaderViews(view: View) {
        val headerTitle: TextView = view.findViewById(R.id.header_title)
        headerTitle.typeface = MainActivity.Fonts.semiboldFont
        headerTitle.text = getString(R.string.private_group_edit_group)

        saveButton = view.findViewById(R.id.header_create)
        saveButton?.typeface = MainActivity.Fonts.boldFont
        saveButton?.text = getString(R.string.plato_confirm)
        // Leaves the screen right after sending the update, without waiting for the network
        // result.
        saveButton?.setOnClickListener({
            saveGroupDetails()
            activity?.onBackPressed()
        })

        val backButton: ImageButton = view.findViewById(R.id.header_back)
        backButton.setOnClickListener({
            activity?.onBackPressed()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val trace = PerfTracer.startTrace("PrivateGroupEditFragment.onCreateView")

        // Without a group there is nothing to bind, so the fragment backs out and returns no view,
        // and the trace is stopped on this early exit too.
        if (!restoreGroup(savedInstanceState)) {
            ExceptionUtils.reportError("Attempt to open PrivateGroupEditFragment without passing valid PrivateGroupRealm id")
            activity?.onBackPressed()
            trace.stop()
            return null
        }

        // Must come before the view setup, because the dialogs and saveGroupDetails read these
        // fields.
        loadGroupFields()

        val view = inflater.inflate(R.layout.plato_fragment_private_group_edit, container, false)

        initHeaderViews(view)
        initGroupImage(view)
        initNameViews(view)
        initDescriptionViews(view)
        hideBodyContainer(view)
        initAllowAddSwitch(view)

        // The switch was only bound just above, so an ACL that arrived earlier is applied now.
        updateAllowAddSwitch()

        refreshSaveButton()

        trace.stop()

        return view
    }

    override fun uploadPictureWithToken(pictureToken: String, userActivityName: UserActivityLogger.UserActivityName) {
        this.pictureToken = pictureToken
        // Builds a temporary group carrying only the ID and the new token so the preview shows the
        // upload, while privateGroup keeps the stored token; the token is only sent when the user
        // saves.
        val group = PrivateGroup(privateGroup.id)
        group.pictureToken = pictureToken
        PlayerPictures.setPrivateGroupPicture(groupImage, group)
        refreshSaveButton()
    }
}
