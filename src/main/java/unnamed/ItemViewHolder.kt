/*
 * View holder adding nothing beyond GameMessageViewHolder; the constructor only forwards itemView.
 */
package unnamed

import android.view.View

class ItemViewHolder : GameMessageViewHolder {
    constructor(itemView: View) : super(itemView) {}
}
