/*
 * Holds a message that points at content from an external provider, identified by a provider enum,
 * a provider token and an optional body. getPreviewText writes these three fields as JSON under
 * the keys pr_id, pr_t and m, and the secondary constructor reads the same keys back, so the two
 * must stay in step. The companion turns an incoming ProviderAuthRequest into such a message,
 * unless the sender is blocked.
 */
package com.belberix.messages

import android.content.res.Resources
import com.plato.android.R
import com.belberix.addressee.Addressee
import com.belberix.enemies.BlockedUserUtils
import com.belberix.network.Network
import com.belberix.realm.RealmData
import org.json.JSONObject
import unnamed.JsonUtil
import unnamed.ProviderAuthRequest

/**
 * <pre>
 * Stored as JSON:
 *  pr_id = PROVIDER.ordinal
 *  pr_t = providerToken
 *  m = message body
 * </pre>
 */
class RichContentMessage(
        recipient: Addressee,
        var providerId: PROVIDER,
        var providerToken: String,
        var body: String?)
    : Message(recipient) {

    override val type: Type = Type.RICH_CONTENT

    /**
     * The preview text is the JSON storage form rather than readable text; the JSONObject
     * constructor below parses it back.
     */
    override fun getPreviewText(): String {
            val json = JSONObject()
            JsonUtil.put(json, "pr_id", providerId.ordinal)
            JsonUtil.put(json, "pr_t", providerToken)
            JsonUtil.put(json, "m", body)

            return json.toString()
        }

    override fun describe(resources: Resources): String {
        return resources.getString(R.string.gif_message_to_me_title)
    }

    /**
     * optInt yields 0 when pr_id is missing, so such rows come back as PLATO.
     */
    constructor(recipient: Addressee, sqliteData: JSONObject) : this(
            recipient,
            providerFromCode(sqliteData.optInt("pr_id")),
            sqliteData.optString("pr_t"),
            sqliteData.optString("m"))

    enum class PROVIDER {
        PLATO,
        GIPHY
    }

    companion object Factory {
        /**
         * Only code 1 maps to GIPHY; 0, negatives and any other number give PLATO. This matches
         * writing ordinal as pr_id: GIPHY is stored as 1 and reads back as GIPHY.
         */
        fun providerFromCode(code: Int): PROVIDER {
            return when {
                code == 1 -> PROVIDER.GIPHY
                else -> PROVIDER.PLATO
            }
        }

        fun handleIncomingPoop(
                poopMessage: ProviderAuthRequest,
                addressee: Addressee,
                bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val realm = RealmData.openRealm()

            // use closes the realm on every exit, including the early return for a blocked sender.
            realm.use {
                // check if the sender is blocked
                val isBlocked = BlockedUserUtils.isBlocked(realm, bundle.sender.safeName)
                // if so: answer the sender and don't save the message
                if (isBlocked) {
                    Network.sendTyping(
                            bundle.sender,
                            bundle.senderDeviceId,
                            bundle.senderMessageId,
                            poopMessage.addressee)

                    // A blocked sender gets only the typing signal, and bundle.message stays
                    // unset, so nothing is saved.
                    return bundle
                }
            }

            bundle.message = RichContentMessage(
                    recipient = addressee,
                    providerId = RichContentMessage.providerFromCode(poopMessage.timestamp.toInt()),
                    providerToken = poopMessage.providerToken,
                    body = "")

            return bundle
        }
    }
}
