/*
 * Shows the blocked users stored in Realm as a list and offers to unblock one when a row is
 * tapped. The fragment opens its own Realm when the object is created and closes it in onDestroy.
 * onCreateView wires the back button, title font and vertical list, then calls refreshBlockedList.
 * That method re-reads the Realm, passes each result through clone into a plain list, and either
 * creates the adapter or hands the list to updateItems. A BLOCKED_LIST_UPDATE event triggers the
 * same refresh, and a tap builds or loads an Individual for PopupUtils.setUnblockUser.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.perf.metrics.AddTrace
import com.plato.android.R
import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.enemies.BlockedUserUtils
import com.belberix.event.EventObservable
import com.belberix.realm.RealmData
import com.belberix.ui.full.BaseFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import io.realm.Realm
import plato.lib.common.UUID

class BlockedListFragment : BaseFragment(), BlockedUsersAdapter.OnUserClickListener {
    companion object {
        @JvmStatic
        val TAG = BlockedListFragment::class.java.simpleName
    }

    /**
     * Built once in init from BLOCKED_LIST_UPDATE followed by the base class's events, and
     * returned by subscribedEvents, so the subscription list is fixed after construction.
     */
    private val observedEvents: List<EventObservable.Event>
    private lateinit var backButton: ImageButton

    /**
     * Opened with the fragment object rather than with each view, so it outlives onDestroyView and
     * is closed only in onDestroy; refreshBlockedList must not run after that.
     */
    private var realm: Realm = RealmData.openRealm()
    private lateinit var blockedList: VerticalDecoratedRecyclerView

    init {
        val events = mutableListOf<EventObservable.Event>(
                EventObservable.Event.BLOCKED_LIST_UPDATE)
        // The base getter is called explicitly; going through the override here would read
        // observedEvents before it is assigned.
        events.addAll(super.subscribedEvents)
        observedEvents = events
    }

    override val subscribedEvents: List<EventObservable.Event>
        get() = observedEvents

    @AddTrace(name = "SettingsBlockedListFragment.onCreateView")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.plato_fragment_settings_blocked_list, container, false)

        backButton = root.findViewById<View>(R.id.plato_button_back) as ImageButton
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        val title = root.findViewById<View>(R.id.plato_settings_blocked_list_title) as TextView
        title.typeface = MainActivity.fonts.semiboldFont

        blockedList = root.findViewById<View>(R.id.plato_settings_blocked_list) as VerticalDecoratedRecyclerView
        blockedList.setItemDecorator(false)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        blockedList.layoutManager = layoutManager

        // A freshly inflated list has no adapter, so this call always creates a new one bound to
        // this fragment.
        refreshBlockedList()

        return root
    }

    fun refreshBlockedList() {
        // Brings this Realm instance up to date with writes committed elsewhere before querying,
        // so an update event sees the new rows.
        realm.refresh()

        val blockedUsers = BlockedUserUtils.queryDefaultIdBlockedUsers(realm)

        val list = ArrayList<BlockedUser>()
        // A null query result leaves the list empty and the screen shows no rows.
        blockedUsers?.let {
            for (user in it) {
                list.add(user.clone())
            }
        }

        val adapter = blockedList.adapter
        // The first call for a view creates the adapter with this fragment as click listener;
        // later calls from events reuse it through updateItems.
        if(adapter == null) {
            blockedList.adapter = BlockedUsersAdapter(list, this)
        } else {
            (adapter as BlockedUsersAdapter).updateItems(list)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onUserClicked(blockedUser: BlockedUser) {
        val individual: Individual
        // An entry without a uuid gets a new Individual with a random UUID, named with its
        // platoId, so the unblock popup still has a name; otherwise the stored individual is
        // loaded by its UUID.
        if (blockedUser.uuid == null) {
            individual = Individual(UUID.randomUUID())
            individual.name = blockedUser.platoId
        } else {
            individual = LocalData.loadIndividual(UUID.fromString(blockedUser.uuid as String))
        }

        PopupUtils.setUnblockUser(activity, individual)
    }

    override fun onEvent(eventType: EventObservable.Event, eventPayload: EventObservable.EventPayload?) {
        super.onEvent(eventType, eventPayload)

        // The base handling runs first; only BLOCKED_LIST_UPDATE is acted on here.
        when (eventType) {
            EventObservable.Event.BLOCKED_LIST_UPDATE -> {
                refreshBlockedList()
            }
            else -> {}
        }
    }

}
