/*
 * Displays a growing list of messages, each parsed as HTML, in a RecyclerView. The adapter holds
 * the caller's list itself, so addMessage appends to it and notifies only the new last row.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.utils.Util

class ConsoleAdapter(private val consoleMessages: ArrayList<String>)
    : RecyclerView.Adapter<ConsoleAdapter.ConsoleViewHolder>() {

    override fun onBindViewHolder(holder: ConsoleViewHolder, position: Int) {
        val consoleMessage = consoleMessages[position]
        holder.messageView.text = Util.fromHtml(consoleMessage)
    }

    override fun getItemCount(): Int {
        return consoleMessages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsoleViewHolder {
        val convertView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ConsoleViewHolder(convertView)
    }

    /**
     * The layout resource id serves as the view type, so onCreateViewHolder inflates whatever id
     * it receives; every row uses the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_console_message
    }

    class ConsoleViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val messageView: TextView = rootView.findViewById(R.id.console_text)
    }

    fun addMessage(consoleMessage: String) {
        consoleMessages.add(consoleMessage)
        // The position notified is the index just filled: with 3 messages present, the new one
        // lands at index 3.
        notifyItemInserted(consoleMessages.lastIndex)
    }
}
