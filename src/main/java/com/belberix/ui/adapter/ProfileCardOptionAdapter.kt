/*
 * Shows a profile card's actions as tappable rows, maps each Options value to a title string, and
 * reports the tapped value through onOptionClicked. The caller's list decides which options appear
 * and in what order.
 */
package com.belberix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.plato.android.R
import com.belberix.ui.full.MainActivity

class ProfileCardOptionAdapter constructor(
    private val options: List<Options>,
    private val onOptionClicked: (Options) -> Unit
) : RecyclerView.Adapter<ProfileCardOptionAdapter.OptionViewHolder>() {

    enum class Options {
        ADD_FRIEND,
        BLOCK_AND_REPORT,
        UNBLOCK,
        CLOSE
    }

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        // The when covers every Options value, so adding a value without a title here fails to
        // compile.
        val titleId = when (option) {
            Options.ADD_FRIEND -> R.string.plato_add_as_friend
            Options.BLOCK_AND_REPORT -> R.string.plato_report_title
            Options.UNBLOCK -> R.string.plato_unblock
            Options.CLOSE -> R.string.plato_close
        }
        holder.titleView.text = holder.itemView.context.getString(titleId)
        // The click lambda captures this position's option, so a recycled holder reports the value
        // from its latest bind.
        holder.itemView.setOnClickListener {
            onOptionClicked.invoke(option)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        return OptionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_profile_card_option, parent, false)
        )
    }

    inner class OptionViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.plato_profile_card_option_item)

        init {
            titleView.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

}
