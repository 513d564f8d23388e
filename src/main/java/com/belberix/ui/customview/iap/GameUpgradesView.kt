/*
 * Builds a scrolling list with one category section per game that has game-upgrade products, then
 * keeps those sections filled from the catalog. The set of sections is fixed in the constructor.
 * refresh only re-reads each section's products, so a game that gains upgrades later gets no
 * section until a new view is built. setup wires the click callbacks and then refreshes, and
 * handleEvent refreshes again when one of the observedEvents arrives.
 */
package com.belberix.ui.customview.iap

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable.Event
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.iap.SKUCategory
import com.belberix.ui.full.MainActivity

import androidx.core.content.ContextCompat
import unnamed.compareNullsFirst
import unnamed.GameType
import unnamed.Sku

class GameUpgradesView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    val categoryViewHolders: List<CategoryHolder>

    init {

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(
                    ContextCompat.getColor(context, R.color.plato_white)
            )
        }

        categoryViewHolders = mutableListOf<CategoryHolder>().apply {

            // Games are ordered by their first appearance in the sorted product list, since
            // distinct keeps the first occurrence. Ids with no latest game type are dropped.
            val gameTypes = Catalog.getSkusFiltered()
                    .filter {
                        SKUCategory.GAME_UPGRADE.id == it.category
                    }
                    .sortedWith(NewestFirstComparator())
                    .map { it.gameId }
                    .distinct()
                    .mapNotNull {
                        GameTypeManager.getLatestGameType(id = it)
                    }

            gameTypes.forEach {

                // Each holder inflates against container, and its root is added here in game
                // order.
                CategoryHolder(container, it).also { categoryHolder ->
                    container.addView(categoryHolder.rootView)
                    add(categoryHolder)
                }
            }
        }

        (categoryViewHolders.firstOrNull()?.rootView?.layoutParams as ViewGroup.MarginLayoutParams?)?.run {
            // Only the first section loses its top margin; the later ones keep theirs.
            topMargin = 0
        }

        addView(container)
    }

    fun setCallbacks(
            onItemClicked: (Sku) -> Unit,
            onAllItemsButtonClicked: (GameType) -> Unit
    ) {
        // setData captures onItemClickListener when it binds the slots, so this must run before
        // refresh. Each all-items lambda passes its own holder's gameType.
        categoryViewHolders.forEach { categoryViewHolder ->
            categoryViewHolder.run {
                this.onItemClickListener = onItemClicked
                this.onAllItemsListener = {
                    onAllItemsButtonClicked(categoryViewHolder.gameType)
                }
            }
        }
    }

    fun refresh() {

        categoryViewHolders.forEach {
            it.setData()
        }
    }

    /**
     * setCallbacks runs before refresh so that the first bind already uses these listeners. When
     * SKU selection ends, every section is refreshed.
     */
    fun setup(mainActivity: MainActivity, fromConversationWithIndividual: Individual?) {
        setCallbacks(
                ShopView.buildOnItemClickedCallback(
                        mainActivity = mainActivity,
                        allowSkip = true,
                        fromConversationWithIndividual = fromConversationWithIndividual,
                        onSkuSelectionEnded = {
                            refresh()
                        }
                ),
                {
                    mainActivity.openGameUpgrade(
                            gameType = it,
                            fromConversationWithIndividual = fromConversationWithIndividual
                    )
                }
        )
        refresh()
    }

    class CategoryHolder(
            parent: ViewGroup,
            val gameType: GameType
    ) : BaseCategoryViewHolder(parent) {

        override val title: String
            get() = gameType.localeData.title

        /**
         * Recomputed from the catalog on every access, so each setData call sees the current
         * products.
         */
        override val categoryItems: List<Sku>
            get() = Catalog.getSkusForGame(gameType.id).sortedWith(CategoryNewestFirstComparator())

        class CategoryNewestFirstComparator : Comparator<Sku> {

            override fun compare(o1: Sku?, o2: Sku?): Int {
                // The arguments are passed as o2 then o1, which reverses the order
                // compareNullsFirst gives for (o1, o2).
                return compareNullsFirst(o2?.order, o1?.order)
            }
        }
    }

    class NewestFirstComparator : Comparator<Sku> {

        override fun compare(o1: Sku?, o2: Sku?): Int {
            // The same reversed comparison as CategoryNewestFirstComparator, used here to order
            // products before the games are picked from them.
            return compareNullsFirst(o2?.order, o1?.order)
        }
    }

    companion object {

        /**
         * A new list is built on each read.
         */
        val observedEvents: List<Event>
            get() = listOf(
                    Event.USER_EFFECTS_UPDATED,
                    Event.SKU_DETAILS_UPDATED
            )

        fun handleEvent(gameUpgradesView: GameUpgradesView, event: Event) {

            // Both observed events trigger a full refresh; any other event is ignored.
            when (event) {
                Event.SKU_DETAILS_UPDATED -> gameUpgradesView.refresh()
                Event.USER_EFFECTS_UPDATED -> gameUpgradesView.refresh()
                else -> {}
            }
        }
    }
}
