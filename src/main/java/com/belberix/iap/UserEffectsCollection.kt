/*
 * Holds a user's list of InventorySku effects and converts it to and from a JSON array string,
 * which is also its whole Java-serialized form. Parsing falls back to a comma-separated form when
 * the text is not JSON. The companion fetches the current user's effects using a catalog version
 * kept in SharedPreferences. The callback saves the returned version, replaces App.me's effects,
 * persists App.me through SQLiteThread and fires USER_EFFECTS_UPDATED. Other companion helpers
 * derive chat bubble styles, banner names and unlimited-level checks from an Individual's effects.
 */
package com.belberix.iap

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.network.NetworkUtils
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.ChatBubbleStyle
import unnamed.InventorySku
import unnamed.LogDispatcher
import unnamed.SkuPurchase
import unnamed.StringUtils

class UserEffectsCollection : Cloneable, Serializable {

    /**
     * Always replaced as a whole by setUserEffects, which copies the given list into a fresh
     * mutable list, so callers never share the backing list with this object.
     */
    var userEffects: MutableList<InventorySku> = mutableListOf()
        private set

    /**
     * Java deserialization restores state only from the UTF string written by writeObject, so the
     * JSON text is the entire persisted state.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ois: ObjectInputStream) {
        val serializedString = ois.readUTF()
        setFromString(serializedString)
    }

    @Throws(IOException::class)
    private fun writeObject(oos: ObjectOutputStream) {
        // writeUTF throws if the encoded string exceeds 65535 bytes, so this caps how large a
        // serialized collection can be.
        oos.writeUTF(toString())
    }

    fun setFromString(string: String?): UserEffectsCollection {
        // Null, empty or whitespace-only input yields an empty collection instead of an error.
        if (string == null || StringUtils.isBlank(string)) {
            setUserEffects(ArrayList())
            return this
        }

        try {
            val jsonArray = JSONArray(string)
            val length = jsonArray.length()

            val list = mutableListOf<InventorySku>()
            for (i in 0 until length) {
                val item = jsonArray.get(i)
                // Non-object entries are skipped silently, so "[1, {...}]" yields a single effect.
                if (item == null || item !is JSONObject) {
                    continue
                }

                list.add(InventorySku.Factory.fromJson(item))
            }

            setUserEffects(list)
        } catch (e: JSONException) {
            // Fall back to the legacy format: SKU ids as a comma separated string
            val skuIds = string.split(", ").map { it.trim() }

            // Of the legacy format only SKU 412 is restored
            if (skuIds.contains("412")) {
                // Because the split is on ", " exactly, "7, 412" restores this effect, while
                // "7,412" stays one token and reaches the error branch.
                val proSusbcription = InventorySku()
                proSusbcription.assignSkuId(412)

                setUserEffects(listOf(proSusbcription))
            } else {
                // Any other non-JSON text is logged with its raw value and cleared, so no
                // JSONException leaves this method.
                LogDispatcher.logError(e, "Error getting user effects from string: $string")
                setUserEffects(mutableListOf())
            }
        }

        return this
    }

    /**
     * Only the first effect in list order whose getPrice matches the category is returned; later
     * matches are ignored.
     */
    fun getBannerEffect(): InventorySku? {
        return userEffects.firstOrNull { it.getPrice() == SKUCategory.BANNER.id }
    }

    fun getChatBubbleEffect(): InventorySku? {
        return userEffects.firstOrNull { it.getPrice() == SKUCategory.CHAT_BUBBLE.id }
    }



    fun hasUnlimitedLevels(): Boolean {
        return countUnlimitedLevels() > 0
    }

    /**
     * The JSON array string doubles as the serialized form, so setFromString(toString())
     * round-trips, and an empty list gives "[]".
     */
    override fun toString(): String {
        val jsonArray = JSONArray()

        for (userEffect in userEffects) {
            jsonArray.put(userEffect.toJson())
        }

        return jsonArray.toString()
    }

    /**
     * Each element is cloned as well, so changing an effect in the copy leaves the original
     * untouched.
     */
    public override fun clone(): UserEffectsCollection {
        val cloned = UserEffectsCollection()

        val clonedEffects = userEffects.map { it.clone() }
        cloned.setUserEffects(clonedEffects)

        return cloned
    }

    fun setUserEffects(userEffects: List<InventorySku>): UserEffectsCollection {
        this.userEffects = userEffects.toMutableList()
        return this
    }

    fun countUnlimitedLevels() : Int {
        return userEffects.count { it.getPrice() == SKUCategory.UNLIMITED_LEVELS.id }
    }

    /**
     * Returns 0 when no effect has the id, which callers cannot tell apart from an effect whose
     * remaining time is 0.
     */
    fun getEffectValueById(id: Long): Long {

        val effect = userEffects.firstOrNull { it.getIdentifier() == id }

        return effect?.getRemainingMillis() ?: 0
    }

    /**
     * Compares identifiers only, ignoring order and other fields; a null argument matches only an
     * empty collection. Example: [a, a] against [a, b] has equal size and each a is found, so the
     * result is true.
     */
    fun hasSameEffectsAs(collection: UserEffectsCollection?): Boolean {
        if (collection == null) {
            return userEffects.isEmpty()
        }

        if (userEffects.size != collection.userEffects.size) return false

        var hasAllProperties = true
        userEffects.forEach { userEffect ->

            val contains = collection.userEffects.any { it.getIdentifier() == userEffect.getIdentifier() }
            if (!contains) {
                hasAllProperties = false
                // return@forEach only ends the current lambda call; the loop keeps running, but
                // the result stays false.
                return@forEach
            }
        }

        return hasAllProperties
    }

    /**
     * Replaces all effects with ones built from the purchases, in array order.
     */
    fun setFromItems(items: Array<SkuPurchase>) {
        val set = items.map { InventorySku.Factory.fromProto(it) }
        setUserEffects(set)
    }


    companion object {

        fun getSharedPreferences(): SharedPreferences {
            val pref = App.context.getSharedPreferences(
                preferenceName,
                Context.MODE_PRIVATE
            )
            return pref
        }

        /**
         * The stored catalog version is read and sent with the request; the callback then
         * overwrites it with the version returned.
         */
        fun requestMyUserEffects() {
            fun callbackOnCompleted(version: UUID, items: Array<SkuPurchase>) {
                // The version is saved before the effects are applied, so the next request carries
                // it even if a later step fails.
                setCatalogVersion(version)

                val me = App.me
                val userEffectsCollection = UserEffectsCollection()
                userEffectsCollection.setFromItems(items)
                // A new collection replaces the old effects outright; nothing is merged.
                me.effects = userEffectsCollection

                // The event fires after the upsert is issued, so listeners read App.me with its
                // new effects.
                SQLiteThread.instance.upsertIndividual(App.me)

                EventObservable.fireEvent(EventObservable.Event.USER_EFFECTS_UPDATED)
            }

            NetworkUtils.instance
                .fetchUserEffects(
                    App.me.id,
                    UserEffectsCollection.getCatalogVersion(),
                    ::callbackOnCompleted
                )
        }

        /**
         * Resets the stored catalog version to the default one.
         */
        fun resetCatalogVersion() {
            // "0-0" is also getCatalogVersion's fallback, so after a reset the next fetch sends
            // the same version as a first launch.
            return setCatalogVersion(UUID.fromString("0-0"))
        }

        fun hasUnlimitedLevelsFor(chattable: Individual?) : Boolean {
            return chattable?.effects?.hasUnlimitedLevels() ?: false
        }

        /**
         * A profile counts as one's own when its id matches either the private id or the public id
         * of App.me.
         */
        fun isOwnProfile(individual: Individual): Boolean {
            return App.me.id == individual.id
                    || App.me.publicId == individual.id

        }

        /**
         * True only when a chat bubble effect exists and resolves to a catalog entry.
         */
        fun hasChatBubble(individual: Individual?): Boolean {
            return individual?.effects?.getChatBubbleEffect()?.getCatalogEntry() != null
        }


        fun getCatalogVersion(): UUID {
            val pref = getSharedPreferences()

            // A missing key falls back to "0-0".
            val storedVersion = pref.getString(catalogVersionIdPreferenceName, "0-0") ?: "0-0"
            return UUID.fromString(storedVersion)
        }

        fun getChatBubbleStyle(individual: Individual?): ChatBubbleStyle {
            // Prefer the locally stored copy of the individual
            var individual = individual
            // The cache is looked up by the individual's JSON string, and the result is used only
            // when it is an Individual.
            individual?.let {
                val obj = LocalData.getCachedAddressee(it.toJsonString())
                if (obj != null && obj is Individual) {
                    individual = obj
                }
            }


            val individualEffectId = individual?.effects?.getChatBubbleEffect()?.getCatalogEntry()

            return when {
                individual == null -> getDefaultStyle(null)

                individualEffectId != null -> ChatBubbleStyle.parse(
                    individualEffectId.chatBubbleAsset,
                    individualEffectId.chatBubbleTextColor,
                    individualEffectId.chatBubbleLinkColor,
                    individualEffectId.chatBubbleTimestampColor,
                    individualEffectId.chatBubbleStatusColor,
                    isOwnProfile(individual!!)
                )

                else -> {
                    getDefaultStyle(individual)
                }
            }
        }

        fun getDisplayStyle(individual: Individual?): ChatBubbleStyle {

            return when {
                // An own user without a bubble gets forMine(false) here, whereas getDefaultStyle
                // would pass true for their own profile.
                !hasChatBubble(individual) && App.me == individual -> ChatBubbleStyle.forMine(false)
                else -> getChatBubbleStyle(individual)
            }

        }

        fun getDefaultStyle(individual: Individual?): ChatBubbleStyle {
            // A null individual is treated as one's own, so forMine receives true.
            return ChatBubbleStyle.forMine(individual?.let { isOwnProfile(individual) } ?: true)
        }

        fun setCatalogVersion(catalogVersionId: UUID) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getCatalogVersion sees the new value immediately.
            getSharedPreferences().edit()
                .putString(catalogVersionIdPreferenceName, catalogVersionId.toString())
                .apply()

        }

        fun getBannerName(individual: Individual?): String? {
            return individual?.effects?.getBannerEffect()?.getCatalogEntry()?.bannerAsset
        }

        const val serialVersionUID: Long = 0
        private const val preferenceName = "UserEffectsSharedPreference"
        private const val catalogVersionIdPreferenceName = "CatalogVersionPref"
    }
}
