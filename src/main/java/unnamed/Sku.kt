/*
 * Holds a shop item's data, built either from explicit values or from a JSON object. The JSON
 * constructor reads required fields with get calls and optional ones with defaults. Most display
 * settings come from the first entry of the effects array. Computed properties choose translated
 * titles and descriptions for the system language, take the last dotted part of the Android
 * relation id, and check membership in the Catalog id sets.
 */
package unnamed

import com.belberix.iap.Catalog
import com.belberix.iap.SKUCategory
import org.json.JSONObject

class Sku {

    companion object {
        /**
         * Copies each key and its getString value into a read-only map; an empty object gives an
         * empty map.
         */
        fun parseTranslations(jsonObject: JSONObject): Map<String, String> {
            val translations = mutableMapOf<String, String>()
            val it = jsonObject.keys()
            while (it.hasNext()) {
                val key = it.next()
                translations[key] = jsonObject.getString(key)
            }
            return translations.toMap()
        }
    }

    val sku: Long
    val category: Long
    val title: String
    val description: String
    val androidRelationId: String
    val price: Long
    val gameId: String
    val translations: Map<String, String>
    val isHiddenFromShop: Boolean
    val order: Long
    val itemImageToken: String
    val previewImageToken: String
    val userEffectImageToken: String
    val chatBubbleAsset: String
    val chatBubbleTextColor: String
    val chatBubbleLinkColor: String
    val chatBubbleTimestampColor: String
    val chatBubbleStatusColor: String
    val bannerAsset: String
    val skuId: Long

    val isSubscriptionCategory: Boolean
        get() {
            // Asks the category's SKUCategory entry whether it is displayed as an effect.
            return SKUCategory.findById(category).isDisplayedAsEffect()
        }

    val localizedDescription: String
        get() = translations["description_${AppLanguageManager.getSystemLanguageCode()}"] ?: description

    val localizedTitle: String
        get() = translations["title_${AppLanguageManager.getSystemLanguageCode()}"] ?: title

    val relationLastSegment: String
        get() = androidRelationId.split(".").last()

    val isInCatalog: Boolean
        get() = sku in Catalog.extraIds

    val isInBundleCatalog: Boolean
        get() = sku in Catalog.premiumIds

    val hasAndroidRelations: Boolean
        get() = androidRelationId.isNotEmpty()

    constructor(
            sku: Long,
            category: Long,
            title: String,
            description: String,
            androidRelationId: String,
            price: Long,
            gameId: String,
            translations: Map<String, String>,
            hideFromShop: Boolean,
            order: Long,
            itemImageToken: String,
            previewImageToken: String,
            userEffectImageToken: String,
            chatBubbleAsset: String,
            chatBubbleTextColor: String,
            chatBubbleLinkColor: String,
            chatBubbleTimestampColor: String,
            chatBubbleStatusColor: String,
            bannerAsset: String,
            skuId: Long) {
        this.sku = sku
        this.category = category
        this.title = title
        this.description = description
        this.androidRelationId = androidRelationId
        this.price = price
        this.gameId = gameId
        this.translations = translations
        this.isHiddenFromShop = hideFromShop
        this.order = order
        this.itemImageToken = itemImageToken
        this.previewImageToken = previewImageToken
        this.userEffectImageToken = userEffectImageToken
        this.chatBubbleAsset = chatBubbleAsset
        this.chatBubbleTextColor = chatBubbleTextColor
        this.chatBubbleLinkColor = chatBubbleLinkColor
        this.chatBubbleTimestampColor = chatBubbleTimestampColor
        this.chatBubbleStatusColor = chatBubbleStatusColor
        this.bannerAsset = bannerAsset
        this.skuId = skuId
    }

    constructor(skuAsJson: JSONObject) {
        // getLong and getString throw JSONException when sku, title, description, category or
        // android_relations are missing.
        this.sku = skuAsJson.getLong("sku")
        this.title = skuAsJson.getString("title")
        this.description = skuAsJson.getString("description")
        this.category = skuAsJson.getLong("category")
        this.androidRelationId = skuAsJson.getString("android_relations")
        // A missing price gives -1, and a missing game_id or image_token gives an empty string.
        this.price = skuAsJson.optLong("price", -1)
        this.gameId = skuAsJson.optString("game_id", "")
        this.itemImageToken = skuAsJson.optString("image_token", "")

        // Only the first element of effects is read; a missing array or element leaves effect
        // null.
        val effect = skuAsJson.optJSONArray("effects")?.optJSONObject(0)
        // A missing effect section becomes an empty JSONObject, so each opt call below returns its
        // default.
        val effectSection = effect?.optJSONObject("effect") ?: JSONObject()
        this.order = effectSection.optLong("order", 0)
        this.isHiddenFromShop = effectSection.optBoolean("hide_from_shop", false)
        this.previewImageToken = effectSection.optString("preview_image_token", "")
        this.userEffectImageToken = effectSection.optString("user_effect_image_token", "")
        this.chatBubbleAsset = effectSection.optString("asset_image_token", "")
        this.chatBubbleTextColor = effectSection.optString("message_color", "")
        this.chatBubbleLinkColor = effectSection.optString("link_color", "")
        this.chatBubbleTimestampColor = effectSection.optString("timestamp_color", "")
        this.chatBubbleStatusColor = effectSection.optString("status_color", "")
        this.bannerAsset = effectSection.optString("banner_asset_token", "")
        // Translations come from effect.translation, which sits beside the effect section rather
        // than inside it.
        this.translations = parseTranslations(effect?.optJSONObject("translation") ?: JSONObject())
        val gameObj = (effect?.optJSONObject("game") ?: JSONObject())
        // sku_id defaults to -1 when the game object or the key is missing.
        this.skuId = gameObj.optLong("sku_id", -1)
    }
}
