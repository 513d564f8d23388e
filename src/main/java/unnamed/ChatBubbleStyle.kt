/*
 * Builds the colours and background asset for one chat bubble, either from colour strings through
 * parse or from app resources through the two default factories. parse falls back to a default
 * style whenever any input is blank or any colour fails to parse, so callers always get an
 * instance. applyTo hands the asset token to PlayerPictures together with a built-in drawable
 * chosen by the mine flag.
 */
package unnamed

import android.graphics.Color
import android.view.View
import com.plato.android.R
import com.belberix.App
import androidx.core.content.ContextCompat

class ChatBubbleStyle(
    private val assetToken: String,
    val messageColor: Int,
    val linkColor: Int,
    val timestampColor: Int,
    val statusColor: Int,
    private val mine: Boolean
) {
    /**
     * The mine flag picks the built-in drawable passed alongside the token: blue when true, grey
     * when false.
     */
    fun applyTo(view: View) {
        val defaultAssetId = if (mine) {
            R.drawable.iap_bluebubble_asset
        } else {
            R.drawable.iap_greybubble_asset
        }
        PlayerPictures.setAssetBackground(view, assetToken, defaultAssetId)
    }

    companion object {
        fun parse(assetToken: String?, textColor: String?, linkColor: String?, timestampColor: String?, statusColor: String?, mine: Boolean): ChatBubbleStyle {
            // All five strings must be non-blank. A null or whitespace-only value in any of them
            // goes straight to the default style for the same mine value.
            if (assetToken.isNullOrBlank() || textColor.isNullOrBlank() || linkColor.isNullOrBlank() || timestampColor.isNullOrBlank() || statusColor.isNullOrBlank()) {
                LogDispatcher.logWarning("Error while creating chat bubble. Necessary data is missing. AssetToken=$assetToken", "error")
                return forMine(mine = mine)
            }

            val parsedTextColor: Int
            val parsedLinkColor: Int
            val parsedTimestampColor: Int
            val parsedStatusColor: Int
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", so "#FF0000"
            // yields 0xFFFF0000. An unknown form throws IllegalArgumentException, and the first
            // failing colour aborts the whole style.
            try {
                parsedTextColor = Color.parseColor(textColor)
                parsedLinkColor = Color.parseColor(linkColor)
                parsedTimestampColor = Color.parseColor(timestampColor)
                parsedStatusColor = Color.parseColor(statusColor)
            } catch (illegalArgumentException: IllegalArgumentException) {
                LogDispatcher.logError(illegalArgumentException, "Error while parsing color for chat bubble. AssetToken=$assetToken")
                return forMine(mine = mine)
            }

            return ChatBubbleStyle(assetToken, parsedTextColor, parsedLinkColor, parsedTimestampColor, parsedStatusColor, mine)
        }

        /**
         * forMine(true) returns defaultForFriend, whose style has the blue asset and mine = true.
         * forMine(false) returns defaultForMe, which has the grey asset and mine = false.
         */
        fun forMine(mine: Boolean): ChatBubbleStyle {
            return if (mine) {
                defaultForFriend()
            } else {
                defaultForMe()
            }
        }

        fun defaultForMe(): ChatBubbleStyle {
            val context = App.context
            // The asset token stored for a default style is the drawable's resource entry name,
            // not its numeric id.
            val defaultAssetId = context.resources.getResourceEntryName(R.drawable.iap_greybubble_asset)
            val messageColor = ContextCompat.getColor(context, R.color.chat_bubble_default_message_to_me)
            val linkColor = ContextCompat.getColor(context, R.color.chat_bubble_default_link_to_me)
            val timestampColor = ContextCompat.getColor(context, R.color.chat_bubble_default_timestamp_to_me)
            val statusColor = ContextCompat.getColor(context, R.color.chat_bubble_default_status)
            return ChatBubbleStyle(defaultAssetId, messageColor, linkColor, timestampColor, statusColor, false)
        }

        fun defaultForFriend(): ChatBubbleStyle {
            val context = App.context
            val defaultAssetId = context.resources.getResourceEntryName(R.drawable.iap_bluebubble_asset)
            val messageColor = ContextCompat.getColor(context, R.color.chat_bubble_default_message_to_friend)
            val linkColor = ContextCompat.getColor(context, R.color.chat_bubble_default_link_to_friend)
            val timestampColor = ContextCompat.getColor(context, R.color.chat_bubble_default_timestamp_to_friend)
            val statusColor = ContextCompat.getColor(context, R.color.chat_bubble_default_status)
            return ChatBubbleStyle(defaultAssetId, messageColor, linkColor, timestampColor, statusColor, true)
        }
    }
}
