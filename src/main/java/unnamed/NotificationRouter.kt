/*
 * Turns a push notification Bundle into one navigation callback. route reads the message type, the
 * addressee and a session id through the parsing helpers. The addressee and session id come from
 * the JSON text in the bundle's envelop extra via parseEnvelope, so a bundle without that extra
 * yields neither. Depending on the type and the kind of addressee, route calls exactly one
 * callback, or none when nothing matches.
 */
package unnamed

import android.os.Bundle
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

/**
 * Routes a notification [Bundle] to one of the given destination callbacks.
 */
object NotificationRouter {

    // -------------------------------------------------------------------------
    // Public routing entry point
    // -------------------------------------------------------------------------

    /**
     * Routes a notification [bundle] using the [openConversation], [openGame] and
     * [openFriends] callbacks depending on the message type.
     */
    fun route(
        bundle: Bundle,
        openConversation: (Addressee) -> Unit,
        openGame: (Addressee, UUID) -> Unit,
        openFriends: () -> Unit
    ) {
        val msgType = getMsgType(bundle)

        // Type 25 opens the friends screen without needing an addressee.
        if ("25" == msgType) {
            openFriends()
            return
        }

        // Nothing is opened when no addressee can be resolved.
        val addressee = getAddressee(bundle) ?: return
        val sessionUuid = getSessionUuid(bundle)

        // Game message that carries a session id: open that game session
        if (sessionUuid != null && isGameMessage(bundle)) {
            openGame(addressee, sessionUuid)
            return
        }

        when {
            // A public group without a publicGroupId opens nothing; otherwise the conversation
            // uses the addressee GroupManager holds for that id, not the one parsed from the
            // bundle.
            Addressee.isPublicGroup(addressee) -> {
                val id = addressee.publicGroupId
                if (id != null) openConversation(GroupManager.instance.getAddressee(id))
            }
            Addressee.isPrivateGroup(addressee) -> {
                // Look for the active session whose message belongs to this addressee
                var session: App.PSession? = null
                // The first active session whose message is addressed here wins; with no match
                // nothing is opened.
                for (game in App.activePSessions.values) {
                    val sessionMessage = game.message
                    if (sessionMessage != null && sessionMessage.addressee == addressee) {
                        session = game
                        break
                    }
                }
                session?.let { openGame(addressee, it.sessionId) }
            }
            else -> openConversation(addressee)
        }
    }

    // -------------------------------------------------------------------------
    // Parsing helpers
    // -------------------------------------------------------------------------

    fun getMsgType(bundle: Bundle): String? {
        return bundle.getSerializable("msgType") as String?
    }

    /** Session id from the bundle's `session_id` extra or the envelope's `psession_id` field, or null. */
    fun getSessionUuid(bundle: Bundle): UUID? {
        // The envelope is required even when the session_id extra alone would suffice, so a bundle
        // lacking it returns null.
        val envelope = bundle.getSerializable("envelop") as? String
            ?: return null

        val map = parseEnvelope(envelope)

        // The explicit session_id extra takes precedence over the envelope's psession_id.
        val fromSessionId = bundle["session_id"] as? UUID
        if (fromSessionId != null) return fromSessionId

        val pSessionIdString = map["psession_id"]
        return if (!pSessionIdString.isNullOrEmpty()) UUID.fromString(pSessionIdString) else null
    }

    /** True for the game-related message types. */
    fun isGameMessage(bundle: Bundle): Boolean {
        // Only types 9, 21, 40 and 60 count; a missing type gives false.
        val msgType = getMsgType(bundle) ?: return false
        return "9" == msgType
            || "21" == msgType
            || "40" == msgType
            || "60" == msgType
    }

    /**
     * Extracts the [Addressee] the notification belongs to, or null.
     */
    fun getAddressee(bundle: Bundle): Addressee? {
        val envelope = bundle.getSerializable("envelop") as? String
            ?: return null

        // Tries sources in order, each only while no addressee has been found yet: the nested
        // addressee object, then from_user_id, then room_id, then the bundle's id extra.
        var addressee: Addressee? = null

        val addressEnvelope = parseEnvelope(envelope)
        if (addressEnvelope.containsKey("addressee")) {
            // The addressee value is itself JSON text, so it is parsed a second time.
            val addressMap = parseEnvelope(addressEnvelope["addressee"])
            val addresseeId = addressMap["to"]
            // For example, group "TRUE" with a non-empty to loads a group, and group "false" loads
            // an individual; with no group key this step finds nothing.
            val isGroup = addressMap.containsKey("group")
                    && "true".equals(addressMap["group"], ignoreCase = true)
                    && !addresseeId.isNullOrEmpty()
            if (isGroup) {
                addressee = LocalData.loadGroup(UUID.fromString(addresseeId!!))
            } else if (addressMap.containsKey("group") && !addresseeId.isNullOrEmpty()) {
                addressee = LocalData.loadIndividual(UUID.fromString(addresseeId))
            }
        }

        if (addressee == null && addressEnvelope.containsKey("from_user_id")) {
            val fromUserId = addressEnvelope["from_user_id"]
            if (fromUserId != null) {
                addressee = LocalData.loadIndividual(UUID.fromString(fromUserId))
            }
        }

        if (addressee == null && addressEnvelope.containsKey("room_id")) {
            val roomId = addressEnvelope["room_id"]
            if (roomId != null) {
                // use closes the Realm after the private group lookup.
                RealmData.store.openRealm().use { realm ->
                    addressee = GroupManager.instance.findPrivateGroup(realm, roomId)
                }
            }
        }

        val idEnvelope = bundle.getString("id")
        if (addressee == null && idEnvelope != null) {
            addressee = App.parseAddressee(idEnvelope)
        }

        return addressee
    }

    // -------------------------------------------------------------------------
    // Envelope string parser
    // -------------------------------------------------------------------------

    fun parseEnvelope(envelope: String?): HashMap<String, String> {
        val map: HashMap<String, String> = HashMap()
        if (envelope != null) {
            try {
                // Only top-level keys are copied, each value as a string; a null envelope gives an
                // empty map.
                val fcmjson = JSONObject(envelope)
                val keys = fcmjson.keys()
                while (keys.hasNext()) {
                    val keyStr = keys.next()
                    val keyValue = fcmjson.getString(keyStr)
                    map[keyStr] = keyValue
                }
            } catch (e: JSONException) {
                // Malformed JSON is logged and the entries collected so far are returned, which is
                // none if the text itself fails to parse.
                LogDispatcher.logError(e, "Failed to get map out of String: $envelope")
            }
        }
        return map
    }
}
