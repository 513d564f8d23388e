/*
 * Sets the favorite button to its tinted "off" state and makes its next click add the addressee as
 * a favorite. This only happens when the addressee is an Individual. On completion a toast is
 * shown and the fragment is told through onFriendBecomeFavorite.
 */
package com.belberix.ui.full

import android.view.View
import com.plato.android.R
import com.belberix.addressee.Individual
import unnamed.FavoritesManager

/* ----------------------------------------------------------------- */
/* BecomeNotFavoriteAction <<UI.Full>>                               */
/* ----------------------------------------------------------------- */

internal class BecomeNotFavoriteAction(
        private val fragment: ConversationFragment)
    : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Becomes not favorite -- invoke                 */
    /* ---------------------------------------------- */

    override fun invoke(mainActivity: MainActivity) {
        // The palette's filter color tints the "off" icon. BecomeFavoriteAction clears this tint
        // again.
        fragment.favoriteButton?.setColorFilter(MainActivity.palette.filterColor())
        fragment.favoriteButton?.setImageResource(R.drawable.ic_favorite_off)

        fragment.favoriteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener is cleared before the request so repeated taps send only one add
                // request. A non-Individual addressee leaves the button without any listener.
                fragment.favoriteButton?.setOnClickListener(null)
                (fragment.addressee as? Individual)?.let {FavoritesManager.addFavorite(it, {
                        fragment.showToastResId(R.string.favorite_added)
                        fragment.onFriendBecomeFavorite()
                })
                }
            }
        })
    }

}
