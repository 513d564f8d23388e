/*
 * Shows one shop category as a grid of items under a titled header. newInstance packs the title,
 * category id, optional start-up item, game id and conversation partner into arguments.
 * onCreateView reads them back through readArguments, which falls back to saved state, and builds
 * the screen only when a title and a defined category are found. The grid, the adapter's change
 * callback and the optional start-up purchase dialog are set up together, and every change they
 * report redraws the whole list. Coin balance events refresh only the adapter's wallet, and
 * onSaveInstanceState writes the same keys that readArguments reads.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable.Event
import com.belberix.event.EventObservable.EventPayload
import com.belberix.iap.Catalog
import com.belberix.iap.SKUCategory
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.customview.iap.ShopView
import com.belberix.utils.PopupUtils
import unnamed.ExceptionUtils
import unnamed.ShopAdapter

class ShopCategoryFragment : ReturnableToGameFragment()
{
    companion object
    {
        val TAG = ShopCategoryFragment::class.java.simpleName

        // Uses the string keys that readArguments and onSaveInstanceState share. The item id and
        // the individual are written only when non-null, but skuGameId is always written, possibly
        // as null.
        fun newInstance(title: String, skuCategoryId: Long, itemToPurchaseOnStartSkuId: Long?, skuGameId: String?, pSession: App.PSession?, addressee: Addressee?, individual: Individual?): ShopCategoryFragment {

            return ShopCategoryFragment().apply {

                arguments = Bundle().apply {
                    ReturnableToGameFragment.putGameArguments(this, pSession, addressee)

                    putString("ARGUMENT_TITLE", title)
                    putLong("ARGUMENT_SKU_CATEGORY", skuCategoryId)

                    // The absence of this key, not a sentinel value, means there is no item to
                    // open, so readArguments checks containsKey before reading it.
                    if (itemToPurchaseOnStartSkuId != null)
                        putLong("ARGUMENT_ITEM_TO_PURCHASE_ON_START_SKU_ID", itemToPurchaseOnStartSkuId)

                    if (individual != null)
                        // Only the individual's key is stored, and readArguments turns it back
                        // into an Individual through App.parseAddressee.
                        putSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL", individual.key)

                    putString("ARGUMENT_SKU_GAME_ID", skuGameId)
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// Private fields
    ///////////////////////////////////////////////////////////////////////////
    private var title: String? = null
    /**
     * Remains UNDEFINED until readArguments succeeds.
     */
    private var skuCategory = SKUCategory.UNDEFINED
    private var recyclerView: RecyclerView? = null
    private var itemToPurchaseOnStartSkuId: Long? = null
    private var skuGameId: String? = null
    private var individual: Individual? = null

    /**
     * Adds coin balance updates to whatever the base class already subscribes to, so onEvent still
     * passes other events to super.
     */
    private val observedEvents = mutableListOf(Event.COINS_BALANCE_UPDATED)
            .apply {
                addAll(super.subscribedEvents)
            }


    override val subscribedEvents: List<Event>
        get()
        {
            return observedEvents
        }

    ///////////////////////////////////////////////////////////////////////////
    /// Arguments
    ///////////////////////////////////////////////////////////////////////////
    private fun readArguments(savedInstanceState: Bundle?): Boolean
    {
        var title = arguments?.getString("ARGUMENT_TITLE", null)
        // getLong returns the default when the key is missing, and the elvis operator covers a
        // null arguments Bundle.
        var skuCategoryId = arguments?.getLong("ARGUMENT_SKU_CATEGORY", SKUCategory.UNDEFINED.id) ?: SKUCategory.UNDEFINED.id
        var skuGameId = arguments?.getString("ARGUMENT_SKU_GAME_ID", null)

        // containsKey is needed because getLong without a default returns 0 for a missing key,
        // which would look like a real id.
        itemToPurchaseOnStartSkuId = if(arguments?.containsKey("ARGUMENT_ITEM_TO_PURCHASE_ON_START_SKU_ID") == true) arguments?.getLong("ARGUMENT_ITEM_TO_PURCHASE_ON_START_SKU_ID") else null

        // the Individual is read from the arguments or, failing that, from the saved state
        val inDividualKey = arguments?.getSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL") ?: savedInstanceState?.getSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL")
        if(inDividualKey!=null)
        {
            // The parsed addressee must be an Individual; any other Addressee type makes this cast
            // throw.
            individual = App.parseAddressee(inDividualKey) as Individual
        }


        // A blank title or an undefined category makes the argument values invalid, so all three
        // values, skuGameId included, are replaced from saved state. For example, arguments with
        // title "Hats" and category UNDEFINED lead to the saved title and category being used
        // instead.
        if (title == null || title.isBlank() || skuCategoryId == SKUCategory.UNDEFINED.id)
        {
            // let's try again from the saved state
            title = savedInstanceState?.getString("ARGUMENT_TITLE", null)
            skuCategoryId = savedInstanceState?.getLong("ARGUMENT_SKU_CATEGORY", SKUCategory.UNDEFINED.id) ?: SKUCategory.UNDEFINED.id

            skuGameId = savedInstanceState?.getString("ARGUMENT_SKU_GAME_ID", null)



            if (title == null || title.isBlank() || skuCategoryId == SKUCategory.UNDEFINED.id)
            {
                // Returns false only when saved state also lacks a usable title and category pair.
                // In that case none of the fields are assigned.
                return false
            }
        }

        this.title = title
        this.skuCategory = SKUCategory.findById(skuCategoryId)
        this.skuGameId = skuGameId

        return true
    }


    ///////////////////////////////////////////////////////////////////////////
    /// Life Cycle
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)

        val thisView = inflater.inflate(R.layout.plato_fragment_shop_category, container, false)

        // On failure the error is reported, the activity navigates back, and null is returned so
        // no view is shown.
        if (!readArguments(savedInstanceState))
        {
            ExceptionUtils.reportError("Attempt to open ShopCategoryFragment with wrong arguments")
            activity?.onBackPressed()
            return null
        }


        // Both setup calls depend on the fields that readArguments has just assigned.
        setupHeader(thisView)
        setupRecyclerView(thisView)
        return thisView
    }

    private fun setupRecyclerView(thisView: View)
    {
        // The item at position 0 fills a whole row, and every other item takes one span. With 3
        // columns, for example, the header gets its own row and the items follow three to a row.
        class CategorySpanSizeLookup(private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup()
        {
            override fun getSpanSize(position: Int): Int
            {
                // SectionHeader size = one for the whole line,
                // other sections = 1 section = 1 span.
                return if (position == 0) manager.spanCount else 1
            }
        }


        val context = activity
        // ShopView decides how many columns fit, based on the context.
        val span = ShopView.getItemsPerLine(thisView.context)
        val layoutManager = GridLayoutManager(context, span)

        layoutManager.spanSizeLookup = CategorySpanSizeLookup(layoutManager)

        recyclerView = thisView.findViewById(R.id.category_items_recycler_view)
        recyclerView?.layoutManager = layoutManager

        // The adapter and the start-up purchase dialog are both created inside this block, which
        // supplies the activity they need.
        withMainActivity { activity ->

            recyclerView?.adapter = ShopAdapter.create(activity, skuCategory, skuGameId, individual, {
                recyclerView?.adapter?.notifyDataSetChanged()
            })

            itemToPurchaseOnStartSkuId?.let { skuId ->

                val sku = Catalog.findSkuById(skuId)
                // An unknown id leaves the screen without a dialog and reports nothing.
                if (sku != null)
                {
                    // When the item's status changes, the whole grid is redrawn so the shown state
                    // matches the purchase.
                    val itemPurchaseDialogParams = ItemPurchaseDialog.ItemPurchaseParams(sku, shouldShowGiftOption = true, fromConversationWithIndividual = null, onItemStatusChanged = {
                        recyclerView?.adapter?.notifyDataSetChanged()
                    })
                    PopupUtils.showItemPurchaseDialog(activity, itemPurchaseDialogParams)
                }
            }
        }
    }

    private fun setupHeader(rootView: View)
    {
        val title = rootView.findViewById<TextView>(R.id.plato_header_title)
        title.text = this.title
        title.typeface = MainActivity.Fonts.instance.semiboldFont

        rootView.findViewById<ImageButton>(R.id.plato_button_back).setOnClickListener { activity?.onBackPressed() }
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Writes the keys that readArguments falls back to. The start-up item id is not saved,
        // because readArguments reads it only from arguments.
        outState.putString("ARGUMENT_TITLE", title)
        outState.putLong("ARGUMENT_SKU_CATEGORY", skuCategory.id)
        outState.putString("ARGUMENT_SKU_GAME_ID", skuGameId)

        outState.putString("ARGUMENT_SKU_GAME_ID", skuGameId)

        // A local copy of the mutable property allows the smart cast in the null check.
        val individual = individual
        if(individual!=null) {
            outState.putSerializable("ARGUMENT_FROM_CONVERSATION_WITH_INDIVIDUAL", individual.key)
        }
    }

    override fun onEvent(eventType: Event, a: EventPayload?)
    {
        super.onEvent(eventType, a)

        when (eventType)
        {
            // Only the wallet is refreshed here, not the whole list.
            Event.COINS_BALANCE_UPDATED ->
            {
                (recyclerView?.adapter as? ShopAdapter)?.refreshWallet()
            }
            else                        ->
            {
            }
        }

    }
}
