/*
 * Keeps a map of text style values with fallback to a parent style, and applies the color, size
 * and font to a Paint. Values come from a JSON object merged over built-in defaults, or from a
 * comma-separated key=value string. setValue only accepts names listed in styleKeys and passes
 * each value through that key's validator, which converts it to the stored type. getValue walks
 * from this style up the parent chain and returns the first non-null value, so a child made by
 * createChild holds only the keys it overrides.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TextStyle {

  /**
   * Every name here needs a matching entry in validators for setValue to store it.
   */
  public static final String[] styleKeys = {
      "fontSize",
      "fontColor",
      "font",
      "outline",
      "outlineColor",
      "shadow",
      "shadowColor",
      "shadowOffsetX",
      "shadowOffsetY",
      "textAlign",
      "maxWidth"
  };

  public static final Map<String, Validator> validators = new HashMap<>();

  static {
    validators.put("fontSize", new NumberValidator());
    validators.put("fontColor", new ColorValidator());
    validators.put("font", new StringValidator());
    validators.put("outline", new BooleanValidator());
    validators.put("outlineColor", new ColorValidator());
    validators.put("shadow", new BooleanValidator());
    validators.put("shadowColor", new ColorValidator());
    validators.put("shadowOffsetX", new NumberValidator());
    validators.put("shadowOffsetY", new NumberValidator());
    validators.put("textAlign", new StringValidator());
    validators.put("maxWidth", new NumberValidator());
  }

  public Map<String, Object> values = new HashMap<>();
  public StyleHost host;
  public TextStyle parent = null;

  public static TextStyle fromJson(StyleHost host, JSONObject jsonObject) {

    // A new map per call, so each style built from JSON owns its defaults, which the JSON keys
    // below overwrite in place.
    final Map<String,Object> defaults = new HashMap<>();
    defaults.put("fontSize", 30f);
    // Colors are stored as Integer and sizes as Float, the types that applyToPaint reads them as.
    defaults.put("fontColor", Color.BLACK);
    defaults.put("font","regular");
    defaults.put("outline",false);
    defaults.put("outlineColor",Color.RED);
    defaults.put("shadow",false);
    defaults.put("shadowColor",Color.CYAN);
    defaults.put("shadowOffsetX",3f);
    defaults.put("shadowOffsetY",3f);
    defaults.put("textAlign","left");
    defaults.put("maxWidth",1024f);

    TextStyle self = new TextStyle(host,defaults);
    for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
      String key = iterator.next();
      // jsonObject.get declares a checked JSONException; any failure for one key is logged and the
      // loop goes on with the next key.
      try {
        self.setValue(key, jsonObject.get(key));
      } catch (Exception ex) {
        AppLogger.INSTANCE.logError("Error setting style value: "+key);
        AppLogger.INSTANCE.logThrowable(ex);
      }
    }
    return self;
  }

  public TextStyle(StyleHost host) {
    this.host = host;
  }

  public TextStyle(StyleHost host, String definition) {
    this(host);
    // Parses text such as fontSize=20,font='bold': entries split on commas, then on '='; an entry
    // without exactly one '=' is logged and ignored. Nothing is trimmed, so a space after a comma
    // becomes part of the key and isValidKey rejects it.
    for (String value : definition.split(",")) {
      String[] parts = value.split("=");
      if (parts.length == 2) {
        setValue(parts[0], parts[1]);
      } else {
        AppLogger.INSTANCE.logDebug("Wrong defined style: " + value);
      }
    }
  }

  public void applyToPaint(Paint paint) {
    // Requires fontColor, fontSize and font to resolve somewhere up the chain; a null result
    // cannot be unboxed into these Paint setters.
    paint.setColor(this.<Integer>getValue("fontColor"));
    paint.setTextSize(this.<Float>getValue("fontSize"));
    paint.setTypeface(host.getTypeface(this.<String>getValue("font")));
  }

  public TextStyle(StyleHost host, Map<String,Object> values) {
    this(host);
    // Keeps the given map itself, so later setValue calls write into the caller's map.
    this.values = values;
  }

  public final TextStyle createChild(String definition) {
    TextStyle child = new TextStyle(host,definition);
    // The child holds only the definition's keys; all others are read through this parent.
    child.parent = this;
    return child;
  }

  public TextStyle resolveParent() {
    return parent == null ? this : parent;
  }

  public <T> T getValue(String key) {
    TextStyle current = this;
    while (current != null) {
      try {
        // Because of erasure the cast is not checked here; a value of the wrong type shows up as
        // ClassCastException where the caller uses it.
        T value = (T) current.values.get(key);
        // A missing key gives null and falls through to the parent instead of ending the search.
        if (value != null) {
          return value;
        }
      } catch (Exception ex) {
        AppLogger.INSTANCE.logError("Wrong type assignment: "+key);
        AppLogger.INSTANCE.logThrowable(ex);
      }
      current = current.parent;
    }
    return null;
  }

  public TextStyle child(String definition) {
    return createChild(definition);
  }

  public final boolean isValidKey(String key) {
    for (String validKey:styleKeys) {
      if (key.equals(validKey)) {
        return true;
      }
    }
    return false;
  }

  public final void setValue(String key, Object value) {
    if (isValidKey(key)) {
      try {
        // The validator's converted result is stored, not the raw input; e.g. the string "12" for
        // fontSize is stored as 12.0f.
        Object validValue = validators.get(key).validate(value);
        this.values.put(key, validValue);
      } catch (Exception ex) {
        AppLogger.INSTANCE.logDebug("Wrong style value: "+key+"="+value);
      }
    } else {
      AppLogger.INSTANCE.logDebug("Wrong style to parse: " + key);
    }
  }

  public interface Validator<T> {
    T validate(Object value);
  }

  public static class NumberValidator implements Validator<Float> {
    @Override
    public Float validate(Object value) {
      try {
        // Integer, Double and numeric String inputs become Float, e.g. "2.5" gives 2.5f; any other
        // type, such as Long or Float, is logged and gives 0f.
        if (value instanceof Integer) {
          return Float.valueOf(((Integer) value).intValue());
        } else
        if (value instanceof Double) {
          return Float.valueOf(((Double) value).floatValue());
        } else
        if (value instanceof String) {
          return Float.valueOf(Double.valueOf((String) value).floatValue());
        } else {
          AppLogger.INSTANCE.logError("Number validator with wrong type: " + value.toString());
          return 0f;
        }
      } catch (Exception ex) {
        // Reached for a malformed number string such as "abc"; the result is also 0f.
        AppLogger.INSTANCE.logError("Number validator with wrong value: " + value.toString());
        return 0f;
      }
    }
  }

  public static class StringValidator implements Validator<String> {
    @Override
    public String validate(Object value) {
      try {
        String valueStr = (String)value;
        // Removes at most one quote from each end, so 'bold' becomes bold and ''x'' becomes 'x'; a
        // non-String value makes the cast throw and yields "".
        if (valueStr.startsWith("'")) {
          valueStr = valueStr.substring(1);
        }
        if (valueStr.endsWith("'")) {
          valueStr = valueStr.substring(0, valueStr.length()-1);
        }
        return valueStr;
      } catch (Exception ex) {
        AppLogger.INSTANCE.logError("String validator with wrong value: " + value.toString());
        return "";
      }
    }
  }

  public static class BooleanValidator implements Validator<Boolean> {
    @Override
    public Boolean validate(Object value) {
      if (value instanceof String) {
        String valueStr = (String)value;
        // A string is true only for true, on or yes in any letter case; any other string, e.g.
        // "1", is false.
        return "true".equalsIgnoreCase(valueStr) || "on".equalsIgnoreCase(valueStr) || "yes".equalsIgnoreCase(valueStr);
      } else {
        try {
          // Non-string values must be Boolean; anything else is logged and gives false.
          return ((Boolean) value).booleanValue();
        } catch (Exception ex) {
          AppLogger.INSTANCE.logError("boolean validator with wrong value: " + value.toString());
          return false;
        }
      }
    }
  }

  public static class ColorValidator implements Validator<Integer> {
    @Override
    public Integer validate(Object value) {
      // Integers pass through unchanged as ARGB values, like the Color constants used in the
      // defaults.
      if (value instanceof Integer) {
        return (Integer) value;
      } else {
        try {
          String valueStr = (String) value;
          valueStr = valueStr.trim();
          // Strips every quote from both ends after trimming; an empty or all-quote string makes
          // charAt throw, which ends in the outer catch with 0.
          while (valueStr.charAt(0) == '\'') {
            valueStr = valueStr.substring(1);
          }
          while (valueStr.charAt(valueStr.length() - 1) == '\'') {
            valueStr = valueStr.substring(0, valueStr.length() - 1);
          }
          int color;
          // String 'red' or '#ff0000' supported by android SDK
          try {
            color = Color.parseColor(valueStr);
          } catch (IllegalArgumentException e) {
            // Short forms are expanded; any other unparsable string starting with # gives 0.
            if (valueStr.charAt(0) == '#') {
              // #f00 or #ff00 not supported by android SDK
              if (valueStr.length() == 4 || valueStr.length() == 5) {
                color = expandShortColor(valueStr);
              } else {
                color = 0;
              }
            } else if (valueStr.startsWith("rgba(") && valueStr.endsWith(")")) {
              // rgba(255,34,0,135)
              String rgbString = valueStr.substring(5,valueStr.length()-1);
              // Needs exactly four parts, each parsed as it stands, so a space inside, as in
              // rgba(255, 0, 0, 255), turns that component into 0.
              color = parseRgba(rgbString.split(","));
            } else {
              // just a number
              color = parseIntOrZero(valueStr);
            }
          }
          return color;
        } catch (Exception ex) {
          AppLogger.INSTANCE.logError("Color validator with wrong value: " + value.toString());
          return 0;
        }
      }
    }

    // Doubles every digit, e.g. #faa becomes #ffaaaa
    public int expandShortColor(String valueStr) {
      // For five characters, e.g. #8f00, the result #88ff0000 has eight digits, which parseColor
      // reads as alpha plus RGB.
      StringBuilder expand = new StringBuilder("#");
      for (int i = 1; i < valueStr.length(); i++) {
        expand.append(valueStr.charAt(i));
        expand.append(valueStr.charAt(i));
      }
      try {
        return Color.parseColor(expand.toString());
      } catch (IllegalArgumentException ex) {
        return 0;
      }
    }

    // Combines r, g, b and alpha components into an ARGB color
    public int parseRgba(String[] rgb) {
      if (rgb.length == 4) {
        int r = parseIntOrZero(rgb[0]);
        int g = parseIntOrZero(rgb[1]);
        int b = parseIntOrZero(rgb[2]);
        int a = parseIntOrZero(rgb[3]);
        // Alpha takes the top byte; components are expected in 0..255 since none is masked before
        // shifting. E.g. rgba(255,34,0,135) gives 0x87FF2200.
        return (a << 24) | (r << 16) | (g << 8) | b;
      }
      return 0;
    }

    /**
     * Gives 0 for any unparsable input, including null.
     */
    public int parseIntOrZero(String color) {
      int result = 0;
      try {
        result = Integer.parseInt(color);
      } catch (Exception ex) {}
      return result;
    }
  }

}
