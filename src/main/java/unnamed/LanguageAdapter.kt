/*
 * Feeds a RecyclerView with the registry's languages, reordered so that the language whose region
 * matches the selected one comes first. Position 0 always uses the header layout and gets no click
 * handling. Every other row calls onLanguageSelected with its language when tapped. Each holder
 * sets the shared regular font on its text view when it is created.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class LanguageAdapter(context: Context, private val onLanguageSelected: (PreferredLanguage) -> Unit) :
    RecyclerView.Adapter<LanguageViewHolder>() {

    companion object Companion {
        private const val VIEW_TYPE_HEADER = 1;
        private const val VIEW_TYPE_NORMAL = 2;
    }

    /**
     * Builds a separate list, so the reordering in init leaves LanguageRegistry.languages
     * untouched.
     */
    private val languages = ArrayList(LanguageRegistry.languages.toList())

    init {
        val preferredLanguage = LanguageRegistry.getSelectedLanguage(context)
        var preferredLanguagePosition = -1
        // Matches by region, not by identity. If several entries share that region, the last one
        // wins, and the position stays -1 when none matches.
        languages.forEachIndexed { idx, lang ->
            if (lang.region == preferredLanguage.region) {
                preferredLanguagePosition = idx
            }
        }

        // Greater than zero skips both the no-match case and a match that is already first.
        // Example: with the selected language at index 3 of [a, b, c, d], the list becomes [d, a,
        // b, c].
        if (preferredLanguagePosition > 0) {
            val preferredLang = languages.removeAt(preferredLanguagePosition)
            languages.add(0, preferredLang)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The header depends only on position, so it applies to whatever item is first, even when
        // no selected language was found.
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    override fun getItemCount(): Int = languages.count()

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val lang = languages[position]
        holder.languageText.text = lang.displayedName
        // Normal rows get a new listener on every bind, which replaces the one from their previous
        // position; the header row never gets one.
        if (position != 0) {
            holder.itemView.setOnClickListener {
                onLanguageSelected(lang)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder =
            LayoutInflater.from(parent.context).inflate(
                    when (viewType) {
                        VIEW_TYPE_HEADER -> R.layout.preferred_language_item_header
                        else -> R.layout.preferred_language_item
                    }, parent, false).let { LanguageViewHolder(it) }
}

class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val languageText: TextView = itemView.findViewById(R.id.language_text_view)

    init {
        // FONT SETUP
        languageText.typeface = MainActivity.Fonts.instance.regularFont
    }
}
