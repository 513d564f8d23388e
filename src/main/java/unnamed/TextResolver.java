/*
 * Turns a JSON array holding a text key and its arguments into display text, using the game view's
 * dictionary. Element 0 is the key, and later elements fill the placeholders {0}, {1} and so on in
 * order. Integers name players, and strings starting with '^' are looked up as keys themselves.
 * Any failure is logged and yields "INVALID".
 */
package unnamed;

import com.belberix.GameView;
import com.belberix.Sonic;
import com.belberix.addressee.Individual;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextResolver {
    static public String resolveText(GameView sv, int localPlayerIndex, Individual[] userAarray, JSONArray jsonArray) {
        String s = "no dictionary";
        String key = null;
        if (sv.dictionary != null) {
            try {
                JSONObject pluralKeyDict = null;
                JSONObject pluralStringDictionary = null;
                int numStrings = jsonArray.length();
                // The conversation dictionary name plus "p" picks the plural variant, which is
                // used when argument 1 is the local player.
                String pluralKey = sv.conversationText + "p";
                JSONObject keyDict = sv.dictionary.optJSONObject(sv.conversationText);
                JSONObject globalKeyDict = sv.dictionary.optJSONObject("en");
                if (numStrings > 1) {
                    // Arguments starting with '^' are themselves dictionary keys
                    for (int i = 1; i < numStrings; i++) {
                        Object o = jsonArray.get(i);
                        if ((o instanceof String) && ((String) o).length() > 0 && ((String) o).charAt(0) == '^') {
                            // The element is replaced in place, so the caller's array changes; an
                            // unknown key keeps the original text, caret included.
                            jsonArray.put(i, lookupString(keyDict, globalKeyDict, ((String) o).substring(1), (String) o));
                        }
                    }
                    Object localIDObject = jsonArray.get(1);
                    // Only an Integer equal to localPlayerIndex selects the plural dictionaries;
                    // otherwise both stay null, and the first lookup below returns null.
                    if ((localIDObject instanceof Integer) && localPlayerIndex == ((Integer) localIDObject)) {
                        pluralKeyDict = sv.dictionary.optJSONObject(pluralKey);
                        pluralStringDictionary = sv.dictionary.optJSONObject("enp");
                    }
                }
                if (numStrings > 0) {
                    String key2 = jsonArray.getString(0);
                    s = key2;
                    // Plural text wins when it is found; otherwise the lookup falls back to the
                    // conversation dictionary, then to "en".
                    key = lookupString(pluralKeyDict, pluralStringDictionary, key2, null);
                    if (key == null) {
                        key = lookupString(keyDict, globalKeyDict, key2, null);
                    }
                    if (key != null) {
                        for (int i2 = 1; i2 < numStrings; i2++) {
                            Object o2 = jsonArray.get(i2);
                            String replacement = null;
                            if (o2 instanceof Integer) {
                                int userID = (Integer) o2;
                                // An out-of-range index gives no replacement; an in-range null
                                // entry or a null name becomes "Player n" counted from 1, so index
                                // 2 gives "Player 3".
                                if (userID < userAarray.length && userID >= 0) {
                                    if (userAarray[userID] != null) {
                                        replacement = userAarray[userID].getName();
                                    }
                                    if (replacement == null) {
                                        replacement = "Player " + (userID + 1);
                                    }
                                }
                            } else if (o2 instanceof String) {
                                replacement = (String) o2;
                            }
                            if (replacement != null) {
                                // Argument i fills placeholder {i-1}: for ["greet", 2, "^item"], 2
                                // fills {0} and the resolved item text fills {1}.
                                key = key.replace("{" + Integer.toString(i2 - 1) + "}", replacement);
                            } else {
                                // The placeholder stays in the text and resolution continues.
                                Sonic.logError(sv, "No replacement found for c: " + i2 + ". jsonArray: " + jsonArray, "");
                            }
                        }
                        return key;
                    }
                }
            } catch (Exception e) {
                Sonic.logError(sv, "Failed to resolve '" + jsonArray + "'\n" + e.getMessage(), AppLogger.INSTANCE.formatStackTrace(e.getStackTrace()));
                return "INVALID";
            }
        }
        // This is reached with no dictionary, an empty array or a key that is missing from every
        // dictionary.
        Sonic.logError(sv, "INVALID " + s, "");
        key = "INVALID";
        return key;
    }

    static public String lookupString(JSONObject primaryDict, JSONObject secondaryDict, String key, String defaultValue) {
        String result = null;
        if (primaryDict != null) {
            // optString returns the fallback null when the key is absent, so a missing key falls
            // through to secondaryDict.
            result = primaryDict.optString(key, null);
        }
        if (result != null || secondaryDict == null) {
            // With no secondary dictionary, null is returned, not defaultValue.
            return result;
        }
        return secondaryDict.optString(key, defaultValue);
    }
}
