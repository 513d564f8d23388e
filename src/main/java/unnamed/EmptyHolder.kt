/*
 * A bare RecyclerView view holder that adds nothing to its item view.
 */
package unnamed

internal class EmptyHolder constructor(itemView: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
