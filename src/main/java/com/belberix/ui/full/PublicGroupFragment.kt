/*
 * Displays a public group's conversation, with its chat box and game launcher buttons. onCreate
 * resolves the group from the id in the saved state or the arguments, and nearly every other
 * member reads that resolved group. Each time the network bar is hidden while connected, the
 * fragment follows the group and requests the newest messages; the loaded pages come back through
 * onMessagesReady. The group's game filters control whether the game buttons open a chooser or
 * launch one game directly. The host must implement FragmentCallback, which is held between
 * onAttach and onDetach.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.game.type.GameTypeManager
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PublicGroup
import com.belberix.ui.customview.chooser.MultipleChooser
import com.belberix.utils.Util
import java.util.Collections
import plato.lib.common.UUID
import unnamed.GameType
import unnamed.GroupMembersPacket
import unnamed.GroupsAsyncDB
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.PlayerPictures
import unnamed.PublicGroupDao

/**
 * Shows the conversation of a public group.
 */
class PublicGroupFragment: BaseGroupFragment(), GroupManager.MessageListCallback {

    companion object {

        val TAG: String = PublicGroupFragment::class.java.simpleName

        /**
         * newInstance(UUID)
         *
         * Creates a fragment for the group with [groupId].
         */
        fun newInstance(groupId: UUID): PublicGroupFragment {

            // The id is stored as a string under "group_id", the same key that onCreate reads and
            // onSaveInstanceState writes.
            val fragment = PublicGroupFragment()
            val args = Bundle()
            args.putString("group_id", groupId.toString())
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * FragmentCallback
     *
     * Must be implemented by the host, which is told when the group was followed.
     */
    interface FragmentCallback {

        /**
         * Called only from the onNoChange branch of the follow request in followGroup.
         */
        fun onFollowed()
    }

    private lateinit var publicGroup: PublicGroup
    /**
     * Set in onAttach and cleared in onDetach, so the fragment keeps no reference to a host it has
     * left; callers use a safe call.
     */
    private var callback: FragmentCallback? = null

    override fun hideNetworkBar() {

        super.hideNetworkBar()

        // The base class hides the bar first; follow and reload then happen on every hide while
        // connected, not just once.
        if (NetworkUtils.isConnected()) {
            // Inform the server that we are following this room.
            followGroup()
        }
    }

    fun followGroup() {

        val networkUtils = NetworkUtils

        // Errors are only logged, onNoChange notifies the host, and a GroupMembersPacket result is
        // ignored.
        networkUtils.followPublicGroup(publicGroup, object : NetworkUtils.GroupFollowListener {

            override fun onError(errorMessage: String?) {
                LogDispatcher.logWarning("Server Exception followPublicGroup: $errorMessage", "error")
            }

            override fun onNoChange() {
                callback?.onFollowed()
            }

            override fun onGroup(event: GroupMembersPacket) {}
        })

        // Long.MAX_VALUE as the upper message id selects the newest page; this runs right away and
        // does not wait for the follow reply.
        loadMessagesBefore(Long.MAX_VALUE)
    }

    override fun currentAddressee(): Addressee {
        return publicGroup
    }

    override fun availableGameTypes(): Array<GameType> {

        // Null filters fall back to every known game type, but filters whose ids all fail to
        // resolve give an empty array, not the fallback.
        val gameTypes = publicGroup.gameFilters?.let { getGameTypes(it).toTypedArray() }
                ?: GameTypeManager.gameTypes

        return gameTypes
    }


    fun sendGroupNotice() {
        Network.sendUuidNotice(publicGroup.id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //Try to load from either the saved instance state, or from
        //the arguments.
        val groupIdString = if (savedInstanceState != null)
            // Saved state takes precedence over the arguments, so a recreated fragment uses the id
            // written in onSaveInstanceState.
            savedInstanceState.getString("group_id", null)
        else
            arguments?.getString("group_id", null)

        if (groupIdString != null) {

            val groupId = UUID.fromString(groupIdString)
            // When no id is found, publicGroup stays uninitialized; only isGroup checks for that
            // case, and all other members assume this assignment ran.
            publicGroup = PublicGroupDao.findGroup(groupId)
        } else {
            handleMissingGroupId(false)
        }
    }

    override fun setupChatBox(rootView: View): EditText {

        val chatBox: View = rootView.findViewById(R.id.plato_container_conversation_chat_box)
        val output = super.setupChatBox(rootView)

        val gameTypes = publicGroup.gameFilters?.let {
            getGameTypes(it)
        }

        // Worked cases: two resolvable filters, or no filters, open the chooser; exactly one shows
        // that game's dice picture and launches it; an empty list matches neither branch, so
        // neither button gets a listener here.
        val gamesButton: SimpleDraweeView = rootView.findViewById(R.id.plato_button_games)
        val openCatalogButton: ImageView = rootView.findViewById(R.id.plato_button_catalog)

        // A group with a single game shows that game's icon and opens it directly;
        // otherwise the buttons open the chooser.
        if (gameTypes == null || gameTypes.size > 1) {

            gamesButton.setOnClickListener {
                showChooserPopup(chatBox, MultipleChooser.Page.GAMES)
            }

            openCatalogButton.setOnClickListener {
                showChooserPopup(chatBox, MultipleChooser.Page.SHOP)
            }
        } else if (gameTypes.size == 1) {

            val gameType = gameTypes[0]
            PlayerPictures.setDicePicture(gamesButton, gameType)
            gamesButton.setOnClickListener(getChooserImageOnClickListener(gameType, publicGroup))
            // The tint and background are cleared so the game picture shows as it is instead of as
            // the generic button.
            gamesButton.clearColorFilter()
            gamesButton.background = null
            openCatalogButton.setOnClickListener {
                showChooserPopup(chatBox, MultipleChooser.Page.SHOP)
            }
        }

        return output
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        // Written after super so the group id sits next to the base state under the key onCreate
        // reads back.
        outState.putString("group_id", publicGroup.id.toString())
    }

    /**
     * sendTextMessage(String)
     *
     * Sends [messageToSent] to the group.
     */
    override fun sendChatText(messageToSent: String) {

        withMainActivity {
            GroupManager.sendPublicGroupMessage(it, messageToSent, publicGroup.id)
        }

    }

    override fun onDetach() {

        super.onDetach()

        callback = null
    }

    override fun onDestroy() {

        super.onDestroy()

        // Each time the fragment is destroyed, old stored messages for this group are pruned.
        GroupsAsyncDB.deleteOldMessages(publicGroup.id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The trace covers the base view inflation, the table load request and the activity log
        // call.
        val perfTrace = PerfTracer.startTrace("PublicGroupFragment.onCreateView")
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Tables for this group are handed to updateTables together with the group id they belong
        // to.
        GroupsAsyncDB.loadTables(publicGroup.id) { tables, groupId -> updateTables(tables, groupId) }

        // Log Analytic activity.
        UserActivityLogger.logActivityWithIds(
                UserActivityLogger.UserActivityName.room,
                null,
                publicGroup.id.toString())

        perfTrace.stop()

        return view
    }

    override fun loadMessagesBefore(messageId: Long) {
        SQLiteThread.loadPublicGroupMessages(this, publicGroup, true, messageId)
    }

    override fun onChatBoxReady(rootView: View) {

        val chatBox: View = rootView.findViewById(R.id.plato_container_conversation_chat_box)
        val backButton: ImageButton = rootView.findViewById(R.id.plato_button_back)

        backButton.setOnClickListener {

            Util.hideKeyboardForFragment(this)

            // The flag is set before onBackPressed so the base class sees it while the back
            // navigation is handled.
            popupDismissPending = true
            activity?.onBackPressed()
        }

        //With exactly one game, the "create game" button opens that game directly.
        val gamesTextView: TextView = rootView.findViewById(R.id.create_game_text_view)
        gamesTextView.typeface = MainActivity.Fonts.instance.boldFont

        val gameTypes = publicGroup.gameFilters?.let {
            getGameTypes(it)
        }

        // Unlike setupChatBox, an empty game list falls through to the chooser here; only a list
        // of exactly one game launches directly.
        if (gameTypes != null && gameTypes.size == 1){

            val gameType = gameTypes[0]
            gamesTextView.setOnClickListener(getChooserImageOnClickListener(gameType, publicGroup))
        } else {

            gamesTextView.setOnClickListener {
                showChooserPopup(chatBox, MultipleChooser.Page.GAMES)
            }
        }
    }

    /**
     * The host Context must implement [FragmentCallback]; otherwise this
     * fragment throws ClassCastException.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)

        try {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the required interface.
            callback = context as FragmentCallback
        } catch (e: ClassCastException) {

            throw ClassCastException(context.toString()
                    + " must implement PublicGroupFragment.FragmentCallback")
        }

    }

    override fun onMessagesReady(olderMessages: java.util.ArrayList<Message>) {

        // Clears the paging flag so that another page of older messages can be requested.
        loadingMore = false
        // Emptiness is checked before prepending, so only the first page, into an empty adapter,
        // scrolls to the last message. Later pages are inserted above without moving the view.
        // With no adapter, null == 0 is false and nothing scrolls.
        val isEmpty = conversationAdapter?.itemCount==0
        conversationAdapter?.prependMessages(olderMessages)

        if (isEmpty)
            scrollListToLastMessage()
        hideProgressBar()
    }

    /**
     * getGameTypes(Array<>)
     *
     * Provides an ArrayList<GameType> derived from the ids stored in the group.
     */
    fun getGameTypes(filters: Array<PublicGroup.GameFilter>): ArrayList<GameType> {

        // Filters whose game id has no latest GameType are skipped, and duplicate ids stay
        // duplicated. The result is sorted with GameTypeManager's display-order comparator, so
        // filter order does not matter. For example, filters [A, unknown, B] give at most two
        // types, ordered by display order.
        val gameTypesList = ArrayList<GameType>()

        //Add filtered GameType.
        for (gameFilter in filters) {

            val gameType = GameTypeManager.getLatestGameType(gameFilter.gameId)

            gameType?.let {
                gameTypesList.add(it)
            }
        }

        //Sort by DisplayOrder
        Collections.sort(gameTypesList, GameTypeManager.ByDisplayOrderComparator())

        return gameTypesList
    }

    /**
     * isGroup(UUID)
     *
     * Checks if this fragment is associated to the group with [groupId].
     */
    fun isGroup(groupId: UUID): Boolean {

        // A fragment whose group id was missing reports false instead of touching the
        // uninitialized property.
        if (::publicGroup.isInitialized) {
            return publicGroup.id == groupId
        }

        return false
    }
}
