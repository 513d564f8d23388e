/*
 * Shows the user's friends in a list and opens a gift confirmation dialog for whichever friend is
 * tapped, carrying the gift SKU id. The id arrives through newInstance arguments or saved state
 * and is saved again in onSaveInstanceState. setupRecyclerView creates the adapter once the
 * asynchronous friends lookup returns. After that, a FRIENDS_CHANGED event only pushes new data
 * into that same adapter. onDestroyView drops the view references, so callbacks that arrive later
 * do nothing.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.friends.FriendUtils
import com.belberix.ui.customview.dialog.GiftConfirmationDialog
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import unnamed.FriendsListAdapter

class SelectFriendFragment : BaseFragment() {

    private var recyclerView: VerticalDecoratedRecyclerView? = null

    private var giftSkuId: Long = 0L

    /**
     * Built once at construction: FRIENDS_CHANGED first, then every event the base class already
     * subscribes to, so this fragment extends rather than replaces them.
     */
    private val eventTypes = mutableListOf<EventObservable.Event>()
            .run {
                add(EventObservable.Event.FRIENDS_CHANGED)
                addAll(super.subscribedEvents)
                this
            }

    override val subscribedEvents: List<EventObservable.Event>
        get() = eventTypes

    companion object {
        private const val ARGUMENT_GIFT_SKU_ID = "ARGUMENT_GIFT_SKU_ID"

        private val TAG: String = SelectFriendFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        fun newInstance(giftSkuId: Long): SelectFriendFragment {
            return SelectFriendFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARGUMENT_GIFT_SKU_ID, giftSkuId)
                }
            }
        }
    }

    /**
     * Only updates an adapter that already exists and is a FriendsListAdapter. If the first load
     * in setupRecyclerView has not finished yet, this refresh is skipped.
     */
    private fun refreshFriendsList() {
        FriendUtils.instance.getFriends(false) { friends ->
            withMainActivity {
                recyclerView?.adapter?.let {
                    (it as? FriendsListAdapter)?.setFriends(friends)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.plato_fragment_select_friend, container, false)

        loadGiftSkuId(savedInstanceState)

        setHeader(view)
        setupRecyclerView(view)

        return view
    }

    /**
     * Arguments win over saved state. For example, newInstance(42) yields 42 even after a restore.
     * Without either source the id is 0.
     */
    private fun loadGiftSkuId(savedInstanceState: Bundle?) {
        giftSkuId =
                if (arguments?.containsKey(ARGUMENT_GIFT_SKU_ID) == true) {
                    arguments?.getLong(ARGUMENT_GIFT_SKU_ID, 0L) ?: 0L
                } else if (savedInstanceState?.containsKey(ARGUMENT_GIFT_SKU_ID) == true) {
                    savedInstanceState.getLong(ARGUMENT_GIFT_SKU_ID)
                } else {
                    0L
                }
    }

    private fun setHeader(view: View) {
        view.findViewById<TextView>(R.id.select_friend_title).run {
            typeface = MainActivity.Fonts.instance.semiboldFont
        }

        view.findViewById<View>(R.id.select_friend_button_back).setOnClickListener {
            withMainActivity {
                activity?.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // Stored under the same key as the argument so that loadGiftSkuId can read it back when
        // arguments lack it.
        savedInstanceState.putLong(ARGUMENT_GIFT_SKU_ID, giftSkuId)
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<VerticalDecoratedRecyclerView?>(R.id.select_friend_recycler_view)?.also {
            it.setItemDecorator()
            it.layoutManager = LinearLayoutManager(context)
        }
        // The adapter is attached inside the callback. If the view was destroyed before friends
        // arrive, recyclerView is null and nothing is set.
        FriendUtils.instance.getFriends(false) { friends ->
            withMainActivity {
                recyclerView?.adapter = FriendsListAdapter(friends) { individual ->
                    showSendGiftConfirmationDialog(individual)
                }
            }
        }
    }

    private fun showSendGiftConfirmationDialog(individual: Individual) {
        withMainActivity {
            // Uses giftSkuId as loaded, so it is 0 when no id was supplied.
            GiftConfirmationDialog(it, individual, false, giftSkuId).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter releases it and its click lambda, which refers back to this
        // fragment.
        recyclerView?.adapter = null
        recyclerView = null
    }

    /**
     * Only FRIENDS_CHANGED is handled here. The base class still sees every event first.
     */
    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)

        when (eventType) {
            EventObservable.Event.FRIENDS_CHANGED -> {
                refreshFriendsList()
            }
            else -> {}
        }
    }
}
