/*
 * Builds a game type from a GameTypeInfo record by copying its key fields, keeping only "radio"
 * settings parsed from UTF-8 JSON, and parsing a UTF-8 config JSON. Leaderboards, the Elo display
 * flag and the non-full-screen flag are then derived from that config. Because json and
 * leaderboards are transient, writeToStream writes the object and then the JSON text, and
 * readGameType reads both in that order and reruns the three loaders. loadShowElo reads
 * leaderboards, so it must run after loadLeaderboards. Settings supply defaults and are merged
 * with values supplied by the caller.
 */
package com.belberix.game;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.GameKey;
import unnamed.GameTypeInfo;
import unnamed.JsonUtil;
import unnamed.Leaderboard;
import unnamed.LogDispatcher;
import unnamed.SerializationUtils;

public class GameType implements Serializable {

  public static final long serialVersionUID = 0L;

  static public final String[] defaultGameIds = new String[] {
    GameIdConstant.HOLDEM.getId(),
    GameIdConstant.BIG_TWO.getId(),
    GameIdConstant.GIN_RUMMY.getId()
  };

  static public class SortComparator implements Comparator<GameType> {
    @Override
    public int compare(GameType game1, GameType game2) {
      // A type without a "sort" key gets Integer.MAX_VALUE, so it sorts after typical values; for
      // example, sort 5 against a missing key gives a negative result, putting 5 first.
      int sort1 = game1.json.optInt("sort", Integer.MAX_VALUE);
      int sort2 = game2.json.optInt("sort", Integer.MAX_VALUE);
      return sort1 - sort2;
    }
  }

  public static class Setting implements Serializable {

    public static final long serialVersionUID = 0L;
    public String label, descriptionTLTL;

    public Setting(JSONObject json) throws JSONException {
      // The label comes from the JSON "id" key, not from a "label" key.
      label = json.getString("id");
      descriptionTLTL = json.getString("descriptionTLTL");
    }
  }

  public static class RadioSetting extends Setting implements Serializable {

    public static final long serialVersionUID = 0L;
    /**
     * Both arrays have one entry per element of "choices", in JSON order.
     */
    public String[] create_choicesTLTL, invited_choicesTLTL;
    public int dflt;

    public RadioSetting(JSONObject json) throws JSONException {
      super(json);
      JSONArray choices = json.getJSONArray("choices");
      int c = choices.length();
      create_choicesTLTL = new String[c];
      invited_choicesTLTL = new String[c];
      for (int ii = 0; ii < c; ii++) {
        JSONObject choice = choices.getJSONObject(ii);
        create_choicesTLTL[ii] = choice.getString("createTLTL");
        invited_choicesTLTL[ii] = JsonUtil.optString(choice, "invitedTLTL");
      }
      dflt = json.getInt("dflt");
    }
  }

  public ArrayList<Setting> settings = new ArrayList<Setting>();
  public boolean showElo = true;
  public boolean supportsNonFullScreen = false;
  /**
   * Not serialized; it is rebuilt from json by loadLeaderboards after reading.
   */
  public transient ArrayList<Leaderboard> leaderboards = new ArrayList<Leaderboard>();

  public String id;
  public int protocol_version;
  public int minimum_sonic_version;
  public String revision, titleTLTL;
  public transient JSONObject json;

  public GameType() {}

  public void writeToStream(ObjectOutputStream stream) throws IOException {
    stream.writeObject(this);
    // json is transient, so its text follows the object, and readGameType must read it back in
    // this same order.
    stream.writeUTF(json.toString());
  }

  public boolean isGroup() {
    return json != null ? json.optBoolean("group", false) : false;
  }

  public boolean isCompatibleWithSonic() {
    // True only when minimum_sonic_version is at most 10; for example, 12 gives false.
    return 10 >= minimum_sonic_version;
  }

  public final void loadLeaderboards() {
    ArrayList<Leaderboard> lbList = new ArrayList<Leaderboard>();
    try {
      if (json.has("leaderboards")) {
        JSONArray leaderboardsArray = json.getJSONArray("leaderboards");
        for (int ii = 0; ii < leaderboardsArray.length(); ii++) {
          JSONObject lbJSON = leaderboardsArray.getJSONObject(ii);
          Leaderboard leaderboard = new Leaderboard(lbJSON);
          lbList.add(leaderboard);
        }
      }
    } catch (JSONException e) {
      AppLogger.INSTANCE.logError(e.getMessage());
    }
    leaderboards = lbList;
  }

  public final void loadNonFullScreen() {
    supportsNonFullScreen = json.optBoolean("non_fullscreen");
  }

  public final void loadShowElo() {
    // With no leaderboards, showElo is forced to true whatever "showELO" says.
    if (!leaderboards.isEmpty()) {
      showElo = json.optBoolean("showELO");
    } else {
      showElo = true;
    }
  }

  public boolean hasLeaderboards() {
    return leaderboards.size() > 0;
  }

  @Override
  public String toString() {
    return id + '/' + protocol_version;
  }

  public static GameType readGameType(ObjectInputStream stream)
      throws IOException {
    GameType gameType = SerializationUtils.INSTANCE.readObject(stream, GameType.class);
    // If the object read is null, the JSON text is not read and null is returned.
    if (gameType != null) {
      try {
        gameType.json = new JSONObject(stream.readUTF());
        gameType.loadLeaderboards();
        gameType.loadShowElo();
        gameType.loadNonFullScreen();
      } catch (JSONException e) {
        // Unparsable JSON text is reported as a corrupted stream.
        throw new StreamCorruptedException();
      }
    }
    return gameType;
  }

  public GameType(GameTypeInfo type) throws JSONException {
    GameKey key = type.key;
    id = key.id;
    protocol_version = (int) key.getVersion();
    minimum_sonic_version = (int) type.getMinimumSonicVersion();
    revision = type.revision;
    titleTLTL = type.title;

    for (byte[] item : type.getSettings()) {
      JSONObject json = new JSONObject(
        new String(item, Charset.forName("UTF-8")));
      String itemtype = json.getString("type");
      // Settings of any other type are dropped.
      if ("radio".equals(itemtype)) {
        settings.add(new RadioSetting(json));
      }
    }

    json = new JSONObject(new String(type.config, Charset.forName("UTF-8")));
    // Order matters: loadShowElo checks the leaderboards just loaded.
    loadLeaderboards();
    loadShowElo();
    loadNonFullScreen();
  }

  public JSONObject getConsolidatedSettings(JSONObject locals) {
    JSONObject jsonObject = new JSONObject();

    // Null locals yields an empty object, not the defaults.
    if (locals == null) {
      return jsonObject;
    }

    // Only radio settings are emitted, and keys in locals that match no setting are ignored. For
    // example, with locals {"speed":2} and settings speed and rounds with default 3, the result is
    // {"speed":2,"rounds":3}.
    for (Setting setting : settings) {
      if (setting instanceof RadioSetting) {
        try {
          if (locals.has(setting.label)) {
            JsonUtil.put(jsonObject, setting.label, locals.get(setting.label));
          } else {
            // default to what setting says
            JsonUtil.put(
              jsonObject,
              setting.label,
              ((RadioSetting) setting).dflt);
          }
        } catch (JSONException e) {
          // The failing setting is logged and left out, while the remaining settings are still
          // processed.
          LogDispatcher.INSTANCE.logError(
            e,
            "Error while getConsolidatedSettingJSON for game " + id +
            ". Setting: " +
            setting.label);
        }
      }
    }
    return jsonObject;
  }

  public JSONObject getDefaultSettings() {
    JSONObject json = new JSONObject();
    for (Setting setting : settings) {
      if (setting instanceof RadioSetting) {
        JsonUtil.put(json, setting.label, ((RadioSetting) setting).dflt);
      }
    }
    return json;
  }

  /**
   * Returns the first leaderboard whose name matches, or null if none does.
   */
  public Leaderboard findLeaderboard(String name) {
    for (Leaderboard leaderboard : leaderboards) {
      if (leaderboard.getName().equals(name)) {
        return leaderboard;
      }
    }
    return null;
  }
}
