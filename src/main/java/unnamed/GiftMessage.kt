/*
 * Represents a gift message to or from an addressee, built from fields or from a stored JSON
 * object, and rendered either as localized HTML text or as JSON. getPreviewText writes the same
 * four keys the JSON constructor reads, so its output can rebuild the same four fields.
 */
package unnamed

import android.content.res.Resources
import com.plato.android.R
import com.belberix.addressee.Addressee
import com.belberix.iap.Catalog
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.utils.Util
import org.json.JSONObject

class GiftMessage(
    addressee: Addressee,
    val giftType: Long,
    val text: String,
    val itemSkuId: Long,
    val itemId: Long
) : Message(addressee) {

    override val type = Type.ACQUIRED_ITEM

    /**
     * Missing numeric keys become -1 and missing text becomes an empty string.
     */
    constructor(recipient: Addressee, sqliteData: JSONObject) : this(
        recipient,
        sqliteData.optLong("type", -1),
        sqliteData.optString("text", ""),
        sqliteData.optLong("item_sku_id", -1),
        sqliteData.optLong("item_id", -1)
    )

    override fun describe(resources: Resources): String = buildMessage(resources).toString()

    fun buildMessage(resources: Resources): CharSequence {
        val sku = Catalog.findSkuById(itemSkuId)
        // When status is TO_ME the text uses individual's safe name, or "??" when individual is
        // null; otherwise it uses the addressee's safe name. Both use the SKU title, which is null
        // when Catalog finds no match.
        return if (status == Status.TO_ME) {
            Util.fromHtml(resources.getString(R.string.plato_gift_received_message, individual?.safeName ?: "??", sku?.localizedTitle))
        } else {
            Util.fromHtml(resources.getString(R.string.plato_gift_sent_message, sku?.localizedTitle, addressee.safeName))
        }
    }


    override fun getPreviewText(): String {
            val jsonObject = JSONObject()
            JsonUtil.put(jsonObject, "type", giftType)
            JsonUtil.put(jsonObject, "text", text)
            JsonUtil.put(jsonObject, "item_sku_id", itemSkuId)
            JsonUtil.put(jsonObject, "item_id", itemId)
            return jsonObject.toString()
        }

    companion object {

        /**
         * Fills the supplied bundle's message and returns that same bundle.
         */
        fun fromPoopMessage(poopMessage: SerializableMessage, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            bundle.message = GiftMessage(addressee, poopMessage.timestamp, poopMessage.text ?: "", poopMessage.itemAdded.roomId, poopMessage.itemAdded.userId)
            return bundle
        }

    }
}
