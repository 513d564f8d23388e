/*
 * Sets the conversation's favorite button to its "on" state and makes its next click undo that.
 * The click detaches the listener. When the addressee is an Individual, the click asks
 * FavoritesManager to remove it as a favorite. On completion it shows a toast and notifies the
 * fragment. BecomeNotFavoriteAction does the opposite.
 */
package com.belberix.ui.full

import android.view.View
import com.plato.android.R
import com.belberix.addressee.Individual
import unnamed.FavoritesManager

/* ----------------------------------------------------------------- */
/* BecomeFavoriteAction <<UI.Full>>                                  */
/* ----------------------------------------------------------------- */

internal class BecomeFavoriteAction(
        private val fragment: ConversationFragment)
    : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Becomes favorite -- invoke                     */
    /* ---------------------------------------------- */

    override fun invoke(mainActivity: MainActivity) {
        // Clears the tint that BecomeNotFavoriteAction puts on the "off" icon, so the "on" icon
        // shows in its own colors.
        fragment.favoriteButton?.clearColorFilter()
        fragment.favoriteButton?.setImageResource(R.drawable.ic_favorite_on)

        fragment.favoriteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Removing the listener first stops repeated taps from sending more removal
                // requests while one is pending. The button stays inactive until other code sets a
                // listener again.
                fragment.favoriteButton?.setOnClickListener(null)
                (fragment.addressee as? Individual)?.let {FavoritesManager.removeFavorite(it, {
                        fragment.showToastResId(R.string.favorite_removed)
                        fragment.onFriendBecomeNotFavorite()
                })
                }
            }
        })
    }

}
