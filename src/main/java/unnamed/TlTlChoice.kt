/*
 * Holds one choice made of a required createTLTL string and an optional invitedTLTL string,
 * converted to and from org.json objects. The companion parses an array element by element and
 * writes lists back in the same order.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

class TlTlChoice(choiceDataAsJson: JSONObject) {
    /**
     * getString throws JSONException when the key is missing, so parsing fails for a choice
     * without createTLTL.
     */
    val createTltl: String = choiceDataAsJson.getString("createTLTL")
    val invitedTltl: String? =
        if (choiceDataAsJson.has("invitedTLTL")) choiceDataAsJson.getString("invitedTLTL")
        else null

    companion object Companion {
        fun parseList(choicesDataAsJson: JSONArray): List<TlTlChoice> {
            val choices: MutableList<TlTlChoice> = ArrayList()
            val n = choicesDataAsJson.length()

            // getJSONObject throws if an element is not an object, which aborts the whole list.
            for (i in 0..<n) {
                val choiceDataAsJson = choicesDataAsJson.getJSONObject(i)
                choices.add(TlTlChoice(choiceDataAsJson))
            }

            return choices
        }

        fun toJsonArray(choices: List<TlTlChoice>): JSONArray {
            val res = JSONArray()

            choices.map{p -> toJsonObject(p)}.forEach(res::put)

            return res
        }

        fun toJsonObject(p: TlTlChoice): JSONObject =  p.toJson()
    }

    fun toJson(): JSONObject {
        val res = JSONObject()

        res.put("createTLTL", createTltl)
        // org.json removes the key when the value is null, so an absent invitedTLTL stays absent
        // after a round trip.
        res.put("invitedTLTL", invitedTltl)

        return res
    }
}
